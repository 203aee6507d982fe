/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): facts about this process.
 */
package com.navercorp.pinpoint.bootstrap.util;

public final class AppInfoUtils {

    private AppInfoUtils() {
    }

    public static int getPid() {
        return (int) ProcessHandle.current().pid();
    }
}
