/*
 * Stand-in: hands out java.util.logging backed loggers.
 */
package com.navercorp.pinpoint.common.log;

public final class PLoggerFactory {

    private PLoggerFactory() {
    }

    public static PLogger getLogger(String name) {
        return new JulPLogger(name);
    }

    public static PLogger getLogger(Class<?> clazz) {
        return getLogger(clazz.getName());
    }
}
