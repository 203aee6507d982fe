/*
 * Stand-in: hands out java.util.logging backed arms loggers.
 */
package com.navercorp.pinpoint.common.arms.logging;

import com.navercorp.pinpoint.common.log.JulPLogger;

/**
 * Each call creates a new logger with no cache. Loggers of the same name still share one
 * java.util.logging Logger underneath.
 */
public final class PLoggerFactory {

    private PLoggerFactory() {
    }

    /**
     * Joins JulPLogger's behaviour to the arms PLogger type.
     */
    private static final class ArmsLogger extends JulPLogger implements PLogger {
        ArmsLogger(String name) {
            super(name);
        }
    }

    public static PLogger getLogger(String name) {
        return new ArmsLogger(name);
    }

    public static PLogger getLogger(Class<?> clazz) {
        return getLogger(clazz.getName());
    }
}
