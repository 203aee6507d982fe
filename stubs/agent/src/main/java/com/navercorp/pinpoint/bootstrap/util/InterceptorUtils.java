/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): helpers for interceptors.
 */
package com.navercorp.pinpoint.bootstrap.util;

public final class InterceptorUtils {

    private InterceptorUtils() {
    }

    /** true when the intercepted call returned normally */
    public static boolean isSuccess(Throwable throwable) {
        return throwable == null;
    }
}
