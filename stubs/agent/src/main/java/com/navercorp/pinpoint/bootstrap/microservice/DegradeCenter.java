/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the degrade switches that turn micro-service
 * features off. The real agent has them pushed; here they are the settings profiler.micro.service.degrade.<feature>
 * (true = off), and profiler.micro.service.degrade.mse turns every feature off.
 */
package com.navercorp.pinpoint.bootstrap.microservice;

public final class DegradeCenter {

    private static final String PREFIX = "profiler.micro.service.degrade.";

    private DegradeCenter() {
    }

    private static boolean degraded(String feature) {
        return degradeMSE() || MicroServiceSettings.getBoolean(PREFIX + feature, false);
    }

    public static boolean degradeMSE() {
        return MicroServiceSettings.getBoolean(PREFIX + "mse", false);
    }

    public static boolean degradeAuth() {
        return degraded("auth");
    }

    public static boolean degradeGray() {
        return degraded("gray");
    }

    public static boolean degradeMock() {
        return degraded("mock");
    }

    public static boolean degradeMultiRegCenter() {
        return degraded("multi.regcenter");
    }

    public static boolean degradeNacosFix() {
        return degraded("nacos.fix");
    }

    public static boolean degradeOutlier() {
        return degraded("outlier");
    }

    public static boolean degradeServiceQuery() {
        return degraded("service.query");
    }

    public static boolean degradeServiceWarmup() {
        return degraded("service.warmup");
    }

    public static boolean degradeStateRouter() {
        return degraded("state.router");
    }

    public static boolean degradeTimeout() {
        return degraded("timeout");
    }
}
