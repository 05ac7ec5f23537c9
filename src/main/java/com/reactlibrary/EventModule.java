/*
 * Opens gRPC subscriptions to the host and port that JS passes in and forwards each server message
 * to JS as an "onSessionConnect" device event. `stream` makes a blocking call inside a background
 * ResponseTask and loops over the server's messages until they run out. `event` makes an async
 * call and stores its request side in the shared static `stream` field, so `cancelStream` can
 * cancel it later. Each call settles its JS promise with a small status map once `getResponse`
 * returns: for `stream` this is after the server finishes, and for `event` it is right after the
 * request is sent. A call that ends in any error other than cancellation emits "onSessionEnded"
 * with status "false".
 */
package com.reactlibrary;

import android.annotation.SuppressLint;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import io.grpc.StatusRuntimeException;
import io.grpc.event.EventGrpc;
import io.grpc.event.eventRequest;
import io.grpc.event.eventResponse;
import io.grpc.stub.ClientCallStreamObserver;
import io.grpc.stub.StreamObserver;

import java.util.Iterator;

public class EventModule extends ReactContextBaseJavaModule {

    /**
     * Static, so every instance shares one context, and each new instance's constructor overwrites
     * it.
     */
    public static ReactApplicationContext reactContext;
    /**
     * Holds the request side of the latest `event` call and is null until one starts; a second
     * `event` call replaces it, so only the newest call can be cancelled.
     */
    public static StreamObserver<eventRequest> stream;

  public EventModule(ReactApplicationContext reactContext) {
      super(reactContext);
      this.reactContext = reactContext;
      // Resetting here means a new module instance forgets any call started through an earlier
      // one.
      stream = null;
  }

    public ReactApplicationContext getContext() {
        return this.reactContext;
    }

    /**
     * Called on the AsyncTask worker thread from `event`'s `getResponse`, while `cancelStream`
     * reads the field on the JS thread.
     */
    public void setStreamContext(StreamObserver<eventRequest> context) {
        this.stream = context;
    }

    // Synchronous, so that JS gets the returned map.
    @ReactMethod(isBlockingSynchronousMethod = true)
    @SuppressLint("StaticFieldLeak")
    public WritableMap cancelStream() {
        // If no `event` call has started, nothing is cancelled and "success" is still returned;
        // otherwise the cancel makes the response observer's `onError` fire with CANCELLED.
        if (this.stream != null)
        {
            ((ClientCallStreamObserver<eventRequest>) this.stream).cancel("cancelStream", null);
        }

        WritableMap finalResponse = new WritableNativeMap();

        finalResponse.putString("message", "success");
        return finalResponse;
    }

    @ReactMethod
    @SuppressLint("StaticFieldLeak")
    public void stream(
            final ReadableMap requestMap,
            final Promise responsePromise) {
        new ResponseTask(responsePromise, requestMap.getString("ip"), requestMap.getInt("port")) {

            @Override
            protected WritableMap getResponse() {
                Log.d("ON COMPLETED COMPLETED", "START START START" + requestMap.getString("ip") + ":" + requestMap.getInt("port"));
                // `getChannel` is non-null here because `doInBackground` builds the channel before
                // calling `getResponse`.
                EventGrpc.EventBlockingStub blockingStub = EventGrpc.newBlockingStub(getChannel());
                // The blocking server-streaming call returns a lazy iterator whose `hasNext` waits
                // for the next message or the end of the stream; call failures surface as
                // StatusRuntimeException during iteration.
                Iterator<eventResponse> eventResponses = blockingStub.subscription(eventRequest.newBuilder()
                        .setId(requestMap.getString("id"))
                        .setName(requestMap.getString("project_name"))
                        .build());
                try {


                // Runs on the task's worker thread until the server closes the stream, so the
                // promise is not settled until then.
                while (eventResponses.hasNext()) {
                    eventResponse response = eventResponses.next();

                    // For example, a response with id "a", key "k", value "v" and type "t" becomes
                    // the event payload {id:"a", key:"k", value:"v", type:"t"}.
                    WritableMap payload = Arguments.createMap();
                        Log.d("ON COMPLETED COMPLETED", "PAYLOAD");
                    payload.putString("id", response.getId());
                    payload.putString("key", response.getKey());
                    payload.putString("value", response.getValue());
                    payload.putString("type", response.getType());
                    // A failed emit drops only this one message, and the loop goes on reading.
                    try
                    {
                        getContext()
                                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("onSessionConnect", payload);
                    }
                    catch (RuntimeException e)
                    {
                        Log.e("ERROR", "java.lang.RuntimeException: Trying to invoke Javascript before CatalystInstance has been set!");
                    }

                }
                } catch (StatusRuntimeException e)
                {
                    // The promise still resolves with status "true" below, so JS learns of this
                    // failure only through the event.
                    Log.e("Erorr", "Errorr Unavailable");
                    WritableMap payload = Arguments.createMap();
                    payload.putString("status", "false");
                    // Unlike the emits in the loop, this one is unguarded, so a RuntimeException
                    // here reaches `doInBackground` and rejects the promise instead.
                    getContext()
                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("onSessionEnded", payload);
                }


                // After this returns, `onPostExecute` shuts the channel down, because this task
                // keeps the default `shutsDownChannel`.
                WritableMap finalResponse = new WritableNativeMap();

                finalResponse.putString("status", "true");
                return finalResponse;
            }
        }.execute();

    }
    @ReactMethod
    @SuppressLint("StaticFieldLeak")
    public void event(
            final ReadableMap requestMap,
            final Promise responsePromise) {
        new ResponseTask(responsePromise, requestMap.getString("ip"), requestMap.getInt("port")) {

             // Built when the task object is constructed, before `execute`, and its callbacks run
             // on gRPC threads rather than on the task thread.
             StreamObserver<eventResponse> responseObserver = new StreamObserver<eventResponse>() {
                @Override
                public void onNext(eventResponse value) {
                    Log.d("ON NEXT", "NEXT");

                    WritableMap payload = Arguments.createMap();

                    // Unlike `stream`, no "type" entry is sent.
                    payload.putString("id", value.getId());
                    payload.putString("key", value.getKey());
                    payload.putString("value", value.getValue());
                    try
                    {
                        getContext()
                                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("onSessionConnect", payload);
                    }
                    catch (RuntimeException e)
                    {
                        Log.e("ERROR", "java.lang.RuntimeException: Trying to invoke Javascript before CatalystInstance has been set!");
                    }

                }

                @Override
                public void onError(Throwable t) {
                    Log.d("ON ERROR ERROR",  t.toString());
                    // cancelStream ends the call as CANCELLED; any other error ends the session.
                    if (io.grpc.Status.fromThrowable(t).getCode() != io.grpc.Status.Code.CANCELLED) {
                        WritableMap payload = Arguments.createMap();
                        payload.putString("status", "false");
                        getContext()
                                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("onSessionEnded", payload);
                    }
                }

                @Override
                public void onCompleted() {
                    // A normal end of the call emits nothing to JS.
                    Log.d("ON COMPLETED COMPLETED", "COMPLETED");
                }
            };


            @Override
            protected WritableMap getResponse() {
                EventGrpc.EventStub asyncStub = EventGrpc.newStub(getChannel());

                // Starting the call hands gRPC `responseObserver` and returns the observer used to
                // send requests.
                StreamObserver<eventRequest> requestObserver = asyncStub.eventSubscription(responseObserver);
                // Stored before anything is sent, so `cancelStream` can reach the call as soon as
                // it exists.
                setStreamContext(requestObserver);
                eventRequest request = eventRequest.newBuilder().setId("3").build();
                Log.d("TEST GRPC TEST", request.toString());
                // Sends one request and then half-closes; the server can keep sending responses
                // until it completes or `cancelStream` cancels.
                requestObserver.onNext(request);
                requestObserver.onCompleted();
                // The promise resolves right away with message "final", while responses keep
                // arriving through `responseObserver`.
                WritableMap finalResponse = new WritableNativeMap();

                finalResponse.putString("message", "final");
                return finalResponse;
            }

            // The call stays open until cancelStream cancels it.
            @Override
            protected boolean shutsDownChannel() {
                return false;
            }
        }.execute();

    }

    @Override
  public String getName() {
    // JS reaches this module's methods through this name.
    return "Grpc";
  }
}
