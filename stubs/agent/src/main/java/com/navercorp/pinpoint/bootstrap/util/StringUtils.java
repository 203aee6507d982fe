/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): string checks.
 */
package com.navercorp.pinpoint.bootstrap.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String string) {
        return string == null || string.isEmpty();
    }
}
