/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the graceful-shutdown state shared by the micro-service
 * plug-in's interceptors and commands: whether this node is shutting down, the Dubbo registries / provider URLs /
 * exchange servers / read-only channels the plug-in recorded, the providers that answered as shutting down, and
 * the count of requests in flight during shutdown.
 */
package com.navercorp.pinpoint.bootstrap.microservice.shutdown;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class ShutDownContext {

    public static final ConcurrentMap<Object, Object> AlibabaDubboRegistryMap = new ConcurrentHashMap<Object, Object>();
    public static final ConcurrentMap<Object, Object> AlibabaDubboProviderUrlMap = new ConcurrentHashMap<Object, Object>();
    public static final ConcurrentMap<Object, Object> AlibabaDubboHeaderExchangeServerMap = new ConcurrentHashMap<Object, Object>();
    public static final ConcurrentMap<Object, Object> AlibabaDubboReadOnlyChannelMap = new ConcurrentHashMap<Object, Object>();
    public static final ConcurrentMap<String, Object> AlibabaDubboServiceConfigBeanMap = new ConcurrentHashMap<String, Object>();
    public static final ConcurrentMap<Object, Object> ApacheDubboRegistryMap = new ConcurrentHashMap<Object, Object>();
    public static final ConcurrentMap<Object, Object> ApacheDubboProviderUrlMap = new ConcurrentHashMap<Object, Object>();
    public static final ConcurrentMap<Object, Object> ApacheDubboHeaderExchangeServerMap = new ConcurrentHashMap<Object, Object>();
    public static final ConcurrentMap<Object, Object> ApacheDubboReadOnlyChannelMap = new ConcurrentHashMap<Object, Object>();
    /** "host:port" of a provider that answered as shutting down -> when it was seen */
    public static final ConcurrentMap<String, Long> shutDownServerMap = new ConcurrentHashMap<String, Long>();

    private static volatile boolean shutDown = false;
    private static volatile long springCloudSendReadOnlyEventTime = 0L;
    private static final AtomicInteger REQUEST_COUNT = new AtomicInteger();

    private ShutDownContext() {
    }

    public static boolean isShutDown() {
        return shutDown;
    }

    public static void setShutDown(boolean value) {
        shutDown = value;
    }

    public static int incrementAndGetRequestCount() {
        return REQUEST_COUNT.incrementAndGet();
    }

    public static int decrementAndGetRequestCount() {
        return REQUEST_COUNT.decrementAndGet();
    }

    public static int getRequestCount() {
        return REQUEST_COUNT.get();
    }

    public static long getSpringCloudSendReadOnlyEventTime() {
        return springCloudSendReadOnlyEventTime;
    }

    public static void setSpringCloudSendReadOnlyEventTime(long time) {
        springCloudSendReadOnlyEventTime = time;
    }
}
