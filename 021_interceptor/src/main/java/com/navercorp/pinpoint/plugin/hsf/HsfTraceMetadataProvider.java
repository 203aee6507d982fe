/*
 * Registers the two HSF service types, provider and consumer, so spans and span events that use
 * them can be resolved.
 */
package com.navercorp.pinpoint.plugin.hsf;

import com.navercorp.pinpoint.common.trace.TraceMetadataProvider;
import com.navercorp.pinpoint.common.trace.TraceMetadataSetupContext;

public class HsfTraceMetadataProvider implements TraceMetadataProvider {

    @Override
    public void setup(TraceMetadataSetupContext context) {
        context.addServiceType(HsfConstants.HSF_PROVIDER_SERVICE_TYPE);
        context.addServiceType(HsfConstants.HSF_CONSUMER_SERVICE_TYPE);
    }
}
