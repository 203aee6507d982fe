/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): a Filter that filters out nothing.
 */
package com.navercorp.pinpoint.bootstrap.config;

public class SkipFilter<T> implements Filter<T> {

    @Override
    public boolean filter(T value) {
        return false;
    }
}
