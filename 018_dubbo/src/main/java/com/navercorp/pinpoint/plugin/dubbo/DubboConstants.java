/*
 * Holds the Dubbo provider and consumer service types, which DubboTraceMetadataProvider registers,
 * and a fixed replay name string.
 */
package com.navercorp.pinpoint.plugin.dubbo;

import com.navercorp.pinpoint.common.trace.ServiceType;

public final class DubboConstants {

    private DubboConstants() {
    }

    public static final ServiceType DUBBO_SERVICE_TYPE = ServiceType.DUBBO;
    public static final ServiceType DUBBO_CONSUMER_SERVICE_TYPE = ServiceType.DUBBO_CONSUMER;

    public static final String YIT_REPLAY_DUBBO_NAME = "YIT-REPLAY(DUBBO)";
}
