package com.navercorp.pinpoint.plugin.arcus;

import com.navercorp.pinpoint.common.trace.ServiceType;
import com.navercorp.pinpoint.common.trace.ServiceTypeFactory;
import com.navercorp.pinpoint.common.trace.ServiceTypeProperty;

public final class ArcusConstants {

    public static final ServiceType MEMCACHED = ServiceTypeFactory.of(8050, "MEMCACHED", ServiceTypeProperty.TERMINAL,
            ServiceTypeProperty.RECORD_STATISTICS);

    /**
     * A client call and the calls it makes on the client share this scope: only the outer one is recorded.
     */
    public static final String MEMCACHED_SCOPE = "MEMCACHED_SCOPE";

    private ArcusConstants() {
    }
}
