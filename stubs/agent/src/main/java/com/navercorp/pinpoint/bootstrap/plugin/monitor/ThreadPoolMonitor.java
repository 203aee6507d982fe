/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): a pool whose metrics a plug-in reports (ThreadPoolFactory.registerThreadPoolMonitor); -1 means not known.
 */
package com.navercorp.pinpoint.bootstrap.plugin.monitor;

import com.navercorp.pinpoint.common.trace.ServiceType;

public interface ThreadPoolMonitor {

    String getName();

    String getType();

    ServiceType getServiceType();

    /** a metric of the pool by name */
    long getValue(String name);

    int getCorePoolSize();

    int getPoolSize();

    int getMaxPoolSize();

    int getActiveCount();

    long getTaskCount();

    int getQueueSize();

    /** the pool is gone; the monitor reports no more */
    default void close() {
    }
}
