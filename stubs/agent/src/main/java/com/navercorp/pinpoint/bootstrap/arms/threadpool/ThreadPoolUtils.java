/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): reads a ThreadPoolExecutor's metrics.
 */
package com.navercorp.pinpoint.bootstrap.arms.threadpool;

import java.util.concurrent.ThreadPoolExecutor;

public final class ThreadPoolUtils {

    private ThreadPoolUtils() {
    }

    /** an exporter that reads the executor's live values on each call */
    public static ThreadPoolMetricsExporter threadPoolExecutorToExporter(final String name, final String type,
                                                                         final ThreadPoolExecutor executor) {
        return new ThreadPoolMetricsExporter() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getType() {
                return type;
            }

            @Override
            public int getActiveCount() {
                return executor.getActiveCount();
            }

            @Override
            public int getCorePoolSize() {
                return executor.getCorePoolSize();
            }

            @Override
            public int getMaxPoolSize() {
                return executor.getMaximumPoolSize();
            }

            @Override
            public int getPoolSize() {
                return executor.getPoolSize();
            }

            @Override
            public long getTaskCount() {
                return executor.getTaskCount();
            }

            @Override
            public int getQueueSize() {
                return executor.getQueue().size();
            }
        };
    }
}
