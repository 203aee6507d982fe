package com.navercorp.pinpoint.common.util;

/**
 * Builds the argument array of an interceptor's constructor.
 */
public final class VarArgs {

    private VarArgs() {
    }

    public static Object[] va(Object... args) {
        return args;
    }
}
