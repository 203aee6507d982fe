/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): holds the ThreadPoolMonitors that plug-ins register, per service type.
 */
package com.navercorp.pinpoint.bootstrap.arms.threadpool;

import com.navercorp.pinpoint.bootstrap.plugin.monitor.ThreadPoolMonitor;
import com.navercorp.pinpoint.common.trace.ServiceType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ThreadPoolFactory {

    private static final ThreadPoolFactory INSTANCE = new ThreadPoolFactory();

    private final Map<ServiceType, List<ThreadPoolMonitor>> monitors = new ConcurrentHashMap<>();

    private ThreadPoolFactory() {
    }

    public static ThreadPoolFactory getInstance() {
        return INSTANCE;
    }

    public void registerThreadPoolMonitor(ServiceType serviceType, ThreadPoolMonitor monitor) {
        monitors.computeIfAbsent(serviceType, k -> new CopyOnWriteArrayList<>()).add(monitor);
    }

    /** the monitors registered under the service type, oldest first */
    public List<ThreadPoolMonitor> getThreadPoolMonitors(ServiceType serviceType) {
        List<ThreadPoolMonitor> list = monitors.get(serviceType);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }
}
