/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the callers seen by this node while it serves requests,
 * by remote address and time of their last request. At shutdown the node waits while some caller is still
 * active, i.e. sent a request within the last profiler.micro.service.shutdown.request.space.wait.time ms, or has one
 * in flight (added and not yet removed since).
 */
package com.navercorp.pinpoint.bootstrap.microservice.shutdown;

import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class ShutdownRemoteAddressCollector {

    private static final Map<String, Long> LAST_SEEN = new ConcurrentHashMap<String, Long>();
    private static final Map<String, AtomicInteger> IN_FLIGHT = new ConcurrentHashMap<String, AtomicInteger>();

    private ShutdownRemoteAddressCollector() {
    }

    public static void addRemoteAddress(String address) {
        if (address == null) {
            return;
        }
        LAST_SEEN.put(address, System.currentTimeMillis());
        IN_FLIGHT.computeIfAbsent(address, a -> new AtomicInteger()).incrementAndGet();
    }

    public static void removeRemoteAddress(String address) {
        if (address == null) {
            return;
        }
        AtomicInteger count = IN_FLIGHT.get(address);
        if (count != null && count.decrementAndGet() <= 0) {
            IN_FLIGHT.remove(address);
        }
    }

    public static boolean needWaitForRemoteAddressEmpty() {
        long oldest = System.currentTimeMillis() - MicroServiceConfig.getRequestSpaceWaittime();
        for (Iterator<Map.Entry<String, Long>> i = LAST_SEEN.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<String, Long> entry = i.next();
            if (entry.getValue() < oldest && !(ShutDownContext.isShutDown() && IN_FLIGHT.containsKey(entry.getKey()))) {
                i.remove();
            }
        }
        return !LAST_SEEN.isEmpty();
    }
}
