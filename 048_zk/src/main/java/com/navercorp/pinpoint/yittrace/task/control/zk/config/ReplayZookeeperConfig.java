/*
 * Immutable holder for the listener switch, connect string, namespace and connection timeout that
 * the factory reads from profiler config.
 */
package com.navercorp.pinpoint.yittrace.task.control.zk.config;

public class ReplayZookeeperConfig {
    private final boolean enable;
    private final String connectString;
    private final String namespace;
    private final int connectionTimeoutMs;

    public ReplayZookeeperConfig(boolean enable, String connectString, String namespace, int connectionTimeoutMs) {
        this.enable = enable;
        this.connectString = connectString;
        this.namespace = namespace;
        this.connectionTimeoutMs = connectionTimeoutMs;
    }

    public boolean isEnable() {
        return enable;
    }

    public String getConnectString() {
        return connectString;
    }

    public String getNamespace() {
        return namespace;
    }

    public int getConnectionTimeoutMs() {
        return connectionTimeoutMs;
    }
}
