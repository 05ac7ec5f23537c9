/*
 * Hands React Native the overlay's one native module, built around the given React context, and no
 * view managers.
 */
package com.lorbero.externaloverlay;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers RNExternalOverlayModule with a React Native app; it has no view managers.
 */
public class RNExternalOverlayPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new module, so every context gets its own instance, returned in an
        // immutable one-element list.
        return Collections.<NativeModule>singletonList(new RNExternalOverlayModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
