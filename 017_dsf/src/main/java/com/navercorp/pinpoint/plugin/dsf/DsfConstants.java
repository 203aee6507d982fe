/*
 * Defines the two service types the DSF plugin reports, server code 1920 and client code 9920,
 * both recording statistics, plus the attachment key that carries the acceptor host.
 */
package com.navercorp.pinpoint.plugin.dsf;

import com.navercorp.pinpoint.common.trace.ServiceType;
import com.navercorp.pinpoint.common.trace.ServiceTypeFactory;
import com.navercorp.pinpoint.common.trace.ServiceTypeProperty;

public final class DsfConstants {
    public static final ServiceType DSF_SERVER_SERVICE_TYPE = ServiceTypeFactory.of(1920, "DSF_SERVER", new ServiceTypeProperty[]{ServiceTypeProperty.RECORD_STATISTICS});
    public static final ServiceType DSF_CLIENT_SERVICE_TYPE = ServiceTypeFactory.of(9920, "DSF_CLIENT", new ServiceTypeProperty[]{ServiceTypeProperty.RECORD_STATISTICS});
    public static final String META_HOST = "_DSF_HOST";
}
