/*
 * Stand-in: part of a small working replacement of the DSF RPC framework (com.daojia.spat.dsf is not on Maven Central).
 * The client's view of the call in progress on this thread.
 */
package com.daojia.spat.dsf.extension.client.entity;

public class Invocation {

    private final Object[] arguments;

    public Invocation(Object[] arguments) {
        this.arguments = arguments;
    }

    public Object[] getArguments() {
        return arguments;
    }
}
