/*
 * Holds the MySQL service types and the interceptor scope name used by the MySQL plugin.
 */
package com.navercorp.pinpoint.plugin.jdbc.mysql;

import com.navercorp.pinpoint.common.trace.ServiceType;
import com.navercorp.pinpoint.common.trace.ServiceTypeFactory;

import static com.navercorp.pinpoint.common.trace.ServiceTypeProperty.INCLUDE_DESTINATION_ID;
import static com.navercorp.pinpoint.common.trace.ServiceTypeProperty.RECORD_STATISTICS;
import static com.navercorp.pinpoint.common.trace.ServiceTypeProperty.TERMINAL;

public final class MySqlConstants {

    /**
     * Code 2100 is the database itself: a terminal node that includes a destination id.
     */
    public static final ServiceType MYSQL = ServiceTypeFactory.of(2100, "MYSQL", "MySQL", TERMINAL, INCLUDE_DESTINATION_ID);

    /**
     * Code 2101 is used for query executions and also records statistics.
     */
    public static final ServiceType MYSQL_EXECUTE_QUERY = ServiceTypeFactory.of(2101, "MYSQL_EXECUTE_QUERY", "MySQL",
            TERMINAL, RECORD_STATISTICS, INCLUDE_DESTINATION_ID);

    /**
     * A statement execution and the executions it makes itself share this scope: only the outer one is recorded.
     */
    public static final String MYSQL_SCOPE = "MYSQL_SCOPE";

    /**
     * No instances; it holds constants only.
     */
    private MySqlConstants() {
    }
}
