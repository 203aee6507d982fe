/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the metrics of one pool as the agent reports them.
 */
package com.navercorp.pinpoint.bootstrap.arms.threadpool;

public interface ThreadPoolMetricsExporter {

    String getName();

    String getType();

    int getActiveCount();

    int getCorePoolSize();

    int getMaxPoolSize();

    int getPoolSize();

    long getTaskCount();

    int getQueueSize();
}
