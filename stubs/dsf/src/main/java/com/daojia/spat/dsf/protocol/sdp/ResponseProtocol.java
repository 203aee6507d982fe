/*
 * Stand-in: part of a small working replacement of the DSF RPC framework (com.daojia.spat.dsf is not on Maven Central).
 * The answer to a call: its return value, or the exception the service threw.
 */
package com.daojia.spat.dsf.protocol.sdp;

import java.io.Serializable;

public class ResponseProtocol implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object result;
    private final Throwable exception;

    public ResponseProtocol(Object result, Throwable exception) {
        this.result = result;
        this.exception = exception;
    }

    public Object getResult() {
        return result;
    }

    public Throwable getException() {
        return exception;
    }
}
