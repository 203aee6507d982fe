/*
 * Declares the LETTUCE service type, code 8201, that the connect and command interceptors record.
 * It is marked terminal and records statistics.
 */
package com.alibaba.arms.apm.plugin.redis.lettuce;

import com.navercorp.pinpoint.common.trace.ServiceType;
import com.navercorp.pinpoint.common.trace.ServiceTypeFactory;
import com.navercorp.pinpoint.common.trace.ServiceTypeProperty;

public class LettuceConstants {

    public final static ServiceType LETTUCE =
            ServiceTypeFactory.of(8201, "LETTUCE", ServiceTypeProperty.TERMINAL, ServiceTypeProperty.RECORD_STATISTICS);
}
