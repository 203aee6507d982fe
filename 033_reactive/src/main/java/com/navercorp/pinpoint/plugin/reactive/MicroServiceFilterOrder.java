/*
 * Supplies fixed filter ordering values through static getters: -2 for graceful shutdown and -3
 * for canary.
 */
package com.navercorp.pinpoint.plugin.reactive;

public class MicroServiceFilterOrder {

    private static final int GRACEFUL_SHUTDOWN_ORDER = -2;
    private static final int CANARY_ORDER = -3;

    public static int getGracefulShutDownOrder() {
        return GRACEFUL_SHUTDOWN_ORDER;
    }

    public static int getCanaryOrder() {
        return CANARY_ORDER;
    }
}
