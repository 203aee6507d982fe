/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): a test on a value, e.g. a request URL to leave untraced.
 */
package com.navercorp.pinpoint.bootstrap.config;

public interface Filter<T> {

    /** true when the value is filtered out */
    boolean filter(T value);
}
