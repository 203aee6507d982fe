/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent):  the usual MethodFilters.
 */
package com.navercorp.pinpoint.bootstrap.instrument;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class MethodFilters {

    public static final MethodFilter ACCEPT_ALL = method -> true;

    private MethodFilters() {
    }

    public static MethodFilter name(String... names) {
        final Set<String> set = new HashSet<>(Arrays.asList(names));
        return method -> set.contains(method.getName());
    }

    /** accepts a method that every filter accepts */
    public static MethodFilter chain(MethodFilter... filters) {
        return method -> {
            for (MethodFilter filter : filters) {
                if (!filter.accept(method)) {
                    return false;
                }
            }
            return true;
        };
    }

    /** accepts a method whose modifiers include all of the given ones */
    public static MethodFilter modifier(final int required) {
        return method -> (method.getModifiers() & required) == required;
    }
}
