/*
 * Holds exactly one of two outcomes, picked by the constructor used, and reports which one it
 * holds by whether the exception is null.
 */
package com.reactlibrary;

import com.facebook.react.bridge.WritableMap;

/**
 * What a ResponseTask's background work ends with: the response to resolve, or the exception to
 * reject with.
 */
public class ResponseOrException {

    private final WritableMap response;
    private final Exception exception;

    public ResponseOrException(WritableMap response) {
        this.response = response;
        this.exception = null;
    }

    public ResponseOrException(Exception exception) {
        this.response = null;
        this.exception = exception;
    }

    /**
     * Decided by the exception alone, so a response built from a null map still reports true while
     * getResponse returns null.
     */
    public boolean hasResponse() {
        return exception == null;
    }

    public WritableMap getResponse() {
        return response;
    }

    public Exception getException() {
        return exception;
    }
}
