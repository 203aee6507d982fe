/*
 * Stand-in: part of a small working replacement of the DSF RPC framework (com.daojia.spat.dsf is not on Maven Central).
 * The client's view of the call in progress on this thread.
 */
package com.daojia.spat.dsf.extension.client.entity;

import java.lang.reflect.Method;

public class Invocation {

    private final String lookup;
    private final Method method;
    private final Object[] arguments;

    public Invocation(String lookup, Method method, Object[] arguments) {
        this.lookup = lookup;
        this.method = method;
        this.arguments = arguments;
    }

    public String getLookup() {
        return lookup;
    }

    public Method getMethod() {
        return method;
    }

    public Object[] getArguments() {
        return arguments;
    }
}
