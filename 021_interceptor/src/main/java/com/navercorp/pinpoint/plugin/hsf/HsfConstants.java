/*
 * Holds the HSF service types, one for provider spans and one for consumer span events, plus the
 * interceptor scope name used on the executor manager.
 */
package com.navercorp.pinpoint.plugin.hsf;

import com.navercorp.pinpoint.common.trace.ServiceType;
import com.navercorp.pinpoint.common.trace.ServiceTypeFactory;
import com.navercorp.pinpoint.common.trace.ServiceTypeProperty;

public final class HsfConstants {

    private HsfConstants() {
    }

    /**
     * Both service types record statistics; HsfTraceMetadataProvider registers them.
     */
    public static final ServiceType HSF_PROVIDER_SERVICE_TYPE = ServiceTypeFactory.of(1910, "HSF_PROVIDER", ServiceTypeProperty.RECORD_STATISTICS);
    public static final ServiceType HSF_CONSUMER_SERVICE_TYPE = ServiceTypeFactory.of(9910, "HSF_CONSUMER", ServiceTypeProperty.RECORD_STATISTICS);

    /**
     * HsfPlugin uses this scope for the HSFExecutorManager constructor interceptor.
     */
    public static final String EXECUTOR_MANAGER_SCOPE = "HSF_EXECUTOR_MANAGER_SCOPE";
}
