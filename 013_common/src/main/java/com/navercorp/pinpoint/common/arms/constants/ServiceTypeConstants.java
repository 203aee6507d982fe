/*
 * Declares three service types with consecutive codes 1930 to 1932 through ServiceTypeFactory.of,
 * each marked RECORD_STATISTICS; each name string equals its constant's name.
 */
package com.navercorp.pinpoint.common.arms.constants;

import com.navercorp.pinpoint.common.trace.ServiceType;
import com.navercorp.pinpoint.common.trace.ServiceTypeFactory;
import com.navercorp.pinpoint.common.trace.ServiceTypeProperty;

/**
 * Service types of scheduled jobs, each the entry of a trace.
 */
public final class ServiceTypeConstants {

    public static final ServiceType SPRING_SCHEDULED = ServiceTypeFactory.of(1930, "SPRING_SCHEDULED", ServiceTypeProperty.RECORD_STATISTICS);
    public static final ServiceType SCHEDULERX = ServiceTypeFactory.of(1931, "SCHEDULERX", ServiceTypeProperty.RECORD_STATISTICS);
    public static final ServiceType XXLJOB = ServiceTypeFactory.of(1932, "XXLJOB", ServiceTypeProperty.RECORD_STATISTICS);

    private ServiceTypeConstants() {
    }
}
