/*
 * Registers the Dubbo provider and consumer service types from DubboConstants with the trace
 * metadata setup context.
 */
package com.navercorp.pinpoint.plugin.dubbo;

import com.navercorp.pinpoint.common.trace.TraceMetadataProvider;
import com.navercorp.pinpoint.common.trace.TraceMetadataSetupContext;

public class DubboTraceMetadataProvider implements TraceMetadataProvider {

    @Override
    public void setup(TraceMetadataSetupContext context) {
        context.addServiceType(DubboConstants.DUBBO_SERVICE_TYPE);
        context.addServiceType(DubboConstants.DUBBO_CONSUMER_SERVICE_TYPE);
    }
}
