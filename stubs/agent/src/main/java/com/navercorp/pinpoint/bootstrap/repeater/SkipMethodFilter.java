/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): marks methods that are not recorded nor replayed
 * from records.
 */
package com.navercorp.pinpoint.bootstrap.repeater;

import java.lang.reflect.Method;

@FunctionalInterface
public interface SkipMethodFilter {

    SkipMethodFilter NON_SKIP_METHOD_FILTER = method -> false;

    boolean skip(Method method);

    default boolean skip(String methodName) {
        return false;
    }
}
