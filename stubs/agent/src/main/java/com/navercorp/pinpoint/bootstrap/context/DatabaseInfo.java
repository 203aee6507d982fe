/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the database a JDBC connection talks to.
 */
package com.navercorp.pinpoint.bootstrap.context;

import com.navercorp.pinpoint.common.trace.ServiceType;

import java.util.List;

public interface DatabaseInfo {

    /** the database's service type, e.g. MYSQL */
    ServiceType getType();

    /** the service type of a query on it, e.g. MYSQL_EXECUTE_QUERY */
    ServiceType getExecuteQueryType();

    String getUrl();

    List<String> getHost();

    /** the hosts joined by ',' */
    String getMultipleHost();

    String getDatabaseId();

    void addHost(String host);
}
