/*
 * Exposes, under the module name "Grpc", one method that echoes its two arguments back to JS
 * through a callback.
 */
package com.reactlibrary;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class GrpcModule extends ReactContextBaseJavaModule {

  private final ReactApplicationContext reactContext;

  public GrpcModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Override
  public String getName() {
    return "Grpc";
  }

  @ReactMethod
  public void sampleMethod(String stringArgument, int numberArgument, Callback callback) {
    // For example, ("abc", 5) invokes the callback with "Received numberArgument: 5
    // stringArgument: abc".
    callback.invoke("Received numberArgument: " + numberArgument + " stringArgument: " + stringArgument);
  }
}
