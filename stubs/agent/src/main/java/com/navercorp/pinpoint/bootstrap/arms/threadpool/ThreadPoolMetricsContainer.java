/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): holds the registered pool exporters.
 */
package com.navercorp.pinpoint.bootstrap.arms.threadpool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ThreadPoolMetricsContainer {

    private static final ThreadPoolMetricsContainer INSTANCE = new ThreadPoolMetricsContainer();

    private final List<ThreadPoolMetricsExporter> exporters = new CopyOnWriteArrayList<>();

    private ThreadPoolMetricsContainer() {
    }

    public static ThreadPoolMetricsContainer getInstance() {
        return INSTANCE;
    }

    public void register(ThreadPoolMetricsExporter exporter) {
        if (exporter != null) {
            exporters.add(exporter);
        }
    }

    /** the registered exporters, oldest first */
    public List<ThreadPoolMetricsExporter> getExporters() {
        return new ArrayList<>(exporters);
    }
}
