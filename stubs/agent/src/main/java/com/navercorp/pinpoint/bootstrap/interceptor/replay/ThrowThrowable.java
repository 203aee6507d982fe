/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): carries a throwable that the replayed method
 * throws as its own.
 */
package com.navercorp.pinpoint.bootstrap.interceptor.replay;

public class ThrowThrowable extends RuntimeException {

    private final Throwable throwable;

    public ThrowThrowable(Throwable throwable) {
        super(throwable);
        this.throwable = throwable;
    }

    public Throwable getThrowable() {
        return throwable;
    }
}
