/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): whether Dubbo 2.7 call metrics are collected (switched on by the
 * plug-in's metrics filters), and the collector.
 */
package com.navercorp.pinpoint.bootstrap.microservice.outlier;

public final class Dubbo27xMetricsCenter {

    private static final Dubbo27xMetrics METRICS = new Dubbo27xMetrics();
    private static volatile boolean enable;
    private static volatile boolean dubbo27;

    private Dubbo27xMetricsCenter() {
    }

    public static Dubbo27xMetrics getDubbo27xMetrics() {
        return METRICS;
    }

    public static boolean getEnable() {
        return enable;
    }

    public static void enbaleDubbo27xMetrics(boolean value) {
        enable = value;
    }

    public static void setDubbo27(boolean value) {
        dubbo27 = value;
    }
}
