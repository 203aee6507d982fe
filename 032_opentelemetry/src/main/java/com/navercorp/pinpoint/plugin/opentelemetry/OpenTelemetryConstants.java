/*
 * Shared identifiers for the plugin: the scope name that pairs the start and end interceptors, and
 * the service type recorded on every OpenTelemetry span event.
 */
package com.navercorp.pinpoint.plugin.opentelemetry;

import com.navercorp.pinpoint.common.trace.ServiceType;
import com.navercorp.pinpoint.common.trace.ServiceTypeFactory;
import com.navercorp.pinpoint.common.trace.ServiceTypeProperty;

public class OpenTelemetryConstants {
    public static final String OPENTELEMETRY_SCOPE = "OPEN_TELEMETRY_SCOPE";


    public static final ServiceType OPENTELEMETRY_SERVIE = ServiceTypeFactory.of(2310, "OPENTELEMETRY", new ServiceTypeProperty[]{ServiceTypeProperty.TERMINAL, ServiceTypeProperty.INCLUDE_DESTINATION_ID});
}
