package com.navercorp.pinpoint.plugin.druid;

import com.navercorp.pinpoint.common.trace.ServiceType;
import com.navercorp.pinpoint.common.trace.ServiceTypeFactory;

public final class DruidConstants {

    /**
     * The service type the Druid pool monitors are registered under.
     */
    public static final ServiceType SERVICE_TYPE = ServiceTypeFactory.of(6060, "DRUID");

    private DruidConstants() {
    }
}
