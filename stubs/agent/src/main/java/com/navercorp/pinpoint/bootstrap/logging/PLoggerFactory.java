/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): hands out java.util.logging backed host loggers.
 */
package com.navercorp.pinpoint.bootstrap.logging;

import com.navercorp.pinpoint.common.log.JulPLogger;

public final class PLoggerFactory {

    private PLoggerFactory() {
    }

    private static final class HostLogger extends JulPLogger implements PLogger {
        HostLogger(String name) {
            super(name);
        }
    }

    public static PLogger getLogger(String name) {
        return new HostLogger(name);
    }

    public static PLogger getLogger(Class<?> clazz) {
        return getLogger(clazz.getName());
    }
}
