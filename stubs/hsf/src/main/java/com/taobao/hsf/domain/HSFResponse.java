/*
 * Stand-in: part of a small working replacement of the HSF RPC framework (com.taobao.hsf is not on Maven Central).
 * The answer to a call: the service's return value, or the exception it threw.
 */
package com.taobao.hsf.domain;

import java.io.Serializable;

public class HSFResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object appResponse;
    private final Throwable throwable;

    public HSFResponse(Object appResponse, Throwable throwable) {
        this.appResponse = appResponse;
        this.throwable = throwable;
    }

    /** the return value, or throws what the service threw */
    public Object recreate() throws Throwable {
        if (throwable != null) {
            throw throwable;
        }
        return appResponse;
    }
}
