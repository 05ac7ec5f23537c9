/*
 * Runs one gRPC request off the main thread and settles a JS promise with its result.
 * `doInBackground` builds a plaintext channel to ip:port and calls the subclass's `getResponse`,
 * wrapping either the returned map or any thrown exception in a ResponseOrException.
 * `onPostExecute` then shuts the channel down unless `shutsDownChannel` says otherwise, and
 * resolves or rejects the promise.
 */
package com.reactlibrary;

import android.os.AsyncTask;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

import java.util.concurrent.TimeUnit;

public abstract class ResponseTask extends AsyncTask<Void, Void, ResponseOrException> {

    private final Promise responsePromise;
    /**
     * Assigned in `doInBackground`; it stays null if the builder throws, which is why
     * `onPostExecute` checks it.
     */
    private ManagedChannel channel;
    private String ip;
    private int port;

    protected ResponseTask(Promise responsePromise, String ip, int port) {
        this.responsePromise = responsePromise;
        this.ip = ip;
        this.port = port;
    }

    protected ManagedChannel getChannel() {
        return channel;
    }
    /**
     * Runs on the worker thread after the channel is built; anything it throws rejects the
     * promise.
     */
    abstract protected WritableMap getResponse();

    /**
     * Whether the channel is shut down once the response is in; shutting it down fails a call that
     * has not reached its connection yet, so a task whose call outlives it keeps the channel.
     */
    protected boolean shutsDownChannel() {
        return true;
    }


    @Override
    protected ResponseOrException doInBackground(Void... voids) {
        try {
            channel = ManagedChannelBuilder.forAddress(ip, port)
                    // The channel is opened without TLS.
                    .usePlaintext(true)
                    .build();

            return new ResponseOrException(getResponse());
        } catch (Exception e) {
            return new ResponseOrException(e);
        }
    }

    @Override
    protected void onPostExecute(ResponseOrException responseOrException) {
        try {
            if (channel != null && shutsDownChannel()) {
                // Waits at most one second and ignores whether termination finished, so the
                // promise is settled either way.
                channel.shutdown().awaitTermination(1, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag, and the promise is still settled below.
            Thread.currentThread().interrupt();
        }
        if (responseOrException.hasResponse()) {
            responsePromise.resolve(responseOrException.getResponse());
        } else {
            responsePromise.reject(responseOrException.getException());
        }
    }
}
