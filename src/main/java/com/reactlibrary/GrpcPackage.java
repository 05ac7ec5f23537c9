/*
 * Exposes the event-streaming native module to React Native by building a new EventModule around
 * the given context on each call, with no view managers.
 */
package com.reactlibrary;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers EventModule under the JS name "Grpc". GrpcModule answers to the same name, and an app
 * refuses two modules of one name, so only the fuller EventModule is registered.
 */
public class GrpcPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // GrpcModule is never built here; GrpcTest constructs it directly to reach sampleMethod.
        return Collections.<NativeModule>singletonList(new EventModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
