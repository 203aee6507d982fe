/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the micro-service governance switches, read from
 * the system properties (where the real agent takes them from its control server):
 * profiler.mse.dubbo.trace.enable (default false) turns on the tracing of Dubbo's Netty phases;
 * profiler.mse.dubbo.channel.trace.map.max.size (default 1000) bounds the requests a channel keeps for it.
 */
package com.navercorp.pinpoint.bootstrap.microservice;

public final class MicroServiceConfig {

    private MicroServiceConfig() {
    }

    public static boolean isMseDubboTraceEnbale() {
        return Boolean.parseBoolean(System.getProperty("profiler.mse.dubbo.trace.enable", "false"));
    }

    public static int getMseDubboChannelTrezceMapMaxSize() {
        return Integer.getInteger("profiler.mse.dubbo.channel.trace.map.max.size", 1000);
    }
}
