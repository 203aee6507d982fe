/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): a DatabaseInfo as a JDBC plug-in reads it from the
 * connection URL.
 */
package com.navercorp.pinpoint.bootstrap.plugin.jdbc;

import com.navercorp.pinpoint.bootstrap.context.DatabaseInfo;
import com.navercorp.pinpoint.common.trace.ServiceType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultDatabaseInfo implements DatabaseInfo {

    private final ServiceType type;
    private final ServiceType executeQueryType;
    private final String normalizedUrl;
    private final List<String> host;
    private final String databaseId;

    /**
     * realUrl is dropped in this stub, which has no getRealUrl; Pinpoint's DefaultDatabaseInfo
     * keeps the real URL and returns it from getRealUrl, apart from the normalized URL that getUrl
     * gives.
     */
    public DefaultDatabaseInfo(ServiceType type, ServiceType executeQueryType, String realUrl, String normalizedUrl,
                               List<String> host, String databaseId) {
        this.type = type;
        this.executeQueryType = executeQueryType;
        this.normalizedUrl = normalizedUrl;
        this.host = host == null ? new CopyOnWriteArrayList<String>() : new CopyOnWriteArrayList<>(host);
        this.databaseId = databaseId;
    }

    @Override
    public ServiceType getType() {
        return type;
    }

    @Override
    public ServiceType getExecuteQueryType() {
        return executeQueryType;
    }

    @Override
    public String getUrl() {
        return normalizedUrl;
    }

    @Override
    public List<String> getHost() {
        return new ArrayList<>(host);
    }

    @Override
    public String getMultipleHost() {
        return String.join(",", host);
    }

    @Override
    public String getDatabaseId() {
        return databaseId;
    }

    /** adds a host not yet known */
    @Override
    public void addHost(String newHost) {
        if (newHost != null && !host.contains(newHost)) {
            host.add(newHost);
        }
    }

    @Override
    public String toString() {
        return "DefaultDatabaseInfo{type=" + (type == null ? null : type.getName()) + ", url=" + normalizedUrl
                + ", host=" + host + ", databaseId=" + databaseId + '}';
    }
}
