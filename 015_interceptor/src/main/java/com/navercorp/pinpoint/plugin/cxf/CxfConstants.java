/*
 * Declares the service type, code 9080, that CXF client calls are recorded under, marked to record
 * statistics.
 */
package com.navercorp.pinpoint.plugin.cxf;

import com.navercorp.pinpoint.common.trace.ServiceType;
import com.navercorp.pinpoint.common.trace.ServiceTypeFactory;
import com.navercorp.pinpoint.common.trace.ServiceTypeProperty;

public final class CxfConstants {

    public static final ServiceType CXF_CLIENT = ServiceTypeFactory.of(9080, "CXF_CLIENT", ServiceTypeProperty.RECORD_STATISTICS);

    private CxfConstants() {
    }
}
