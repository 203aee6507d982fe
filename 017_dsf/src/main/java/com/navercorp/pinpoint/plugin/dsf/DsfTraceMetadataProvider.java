/*
 * Registers the DSF server and client service types with the trace metadata setup so spans
 * recorded under them are recognized.
 */
package com.navercorp.pinpoint.plugin.dsf;

import com.navercorp.pinpoint.common.trace.TraceMetadataProvider;
import com.navercorp.pinpoint.common.trace.TraceMetadataSetupContext;

public class DsfTraceMetadataProvider implements TraceMetadataProvider {
    public DsfTraceMetadataProvider() {
    }

    public void setup(TraceMetadataSetupContext context) {
        context.addServiceType(DsfConstants.DSF_SERVER_SERVICE_TYPE);
        context.addServiceType(DsfConstants.DSF_CLIENT_SERVICE_TYPE);
    }
}
