/*
 * Defines the service type code 1150, with statistics recording. HttpDecoderInterceptor stamps it
 * on the span and the opening block of each sampled Netty HTTP request.
 */
package com.navercorp.pinpoint.plugin.netty;

import com.navercorp.pinpoint.common.trace.ServiceType;
import com.navercorp.pinpoint.common.trace.ServiceTypeFactory;
import com.navercorp.pinpoint.common.trace.ServiceTypeProperty;

/**
 * Service types of the Netty HTTP server plug-in.
 */
public final class NettyConstants {

    public static final ServiceType NETTY_HTTP_SERVER = ServiceTypeFactory.of(1150, "NETTY_HTTP_SERVER", ServiceTypeProperty.RECORD_STATISTICS);

    private NettyConstants() {
    }
}
