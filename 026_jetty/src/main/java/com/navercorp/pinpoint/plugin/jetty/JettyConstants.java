/*
 * Holds the JETTY service type, recorded on the Jetty plug-in's server spans and span events and
 * marked to record statistics.
 */
package com.navercorp.pinpoint.plugin.jetty;

import com.navercorp.pinpoint.common.trace.ServiceType;
import com.navercorp.pinpoint.common.trace.ServiceTypeFactory;
import com.navercorp.pinpoint.common.trace.ServiceTypeProperty;

/**
 * Service types of the Jetty plug-in.
 */
public final class JettyConstants {

    public static final ServiceType JETTY = ServiceTypeFactory.of(1030, "JETTY", ServiceTypeProperty.RECORD_STATISTICS);

    private JettyConstants() {
    }
}
