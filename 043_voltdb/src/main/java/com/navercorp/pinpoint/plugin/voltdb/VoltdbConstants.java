/*
 * Defines the two service types the VoltDB plugin reports under and the name of the interceptor
 * scope the plugin passes when it adds its call-procedure interceptor.
 */
package com.navercorp.pinpoint.plugin.voltdb;

import com.navercorp.pinpoint.common.trace.ServiceType;
import com.navercorp.pinpoint.common.trace.ServiceTypeFactory;

import static com.navercorp.pinpoint.common.trace.ServiceTypeProperty.INCLUDE_DESTINATION_ID;
import static com.navercorp.pinpoint.common.trace.ServiceTypeProperty.RECORD_STATISTICS;
import static com.navercorp.pinpoint.common.trace.ServiceTypeProperty.TERMINAL;

public final class VoltdbConstants {

    public static final String VOLTDB_SCOPE = "voltdbScope";

    private VoltdbConstants() {

    }

    /**
     * Connection-level type, also passed as the database type when VoltdbConnectInterceptor builds
     * a DefaultDatabaseInfo.
     */
    public static final ServiceType VOLTDB = ServiceTypeFactory.of(2700, "VOLTDB", "VoltDB", TERMINAL,
            INCLUDE_DESTINATION_ID);

    public static final ServiceType VOLTDB_EXECUTE_QUERY = ServiceTypeFactory.of(2701, "VOLTDB_EXECUTE_QUERY", TERMINAL,
            RECORD_STATISTICS, INCLUDE_DESTINATION_ID);

}
