/*
 * Registers the plugin's service type with the agent so that span events recorded with it are
 * recognized, matching annotations by the exact ARGS0 key.
 */
package com.navercorp.pinpoint.plugin.opentelemetry;

import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.common.trace.AnnotationKeyMatchers;
import com.navercorp.pinpoint.common.trace.TraceMetadataProvider;
import com.navercorp.pinpoint.common.trace.TraceMetadataSetupContext;

public class OpenTelemetryTraceMetadata implements TraceMetadataProvider {
    @Override
    public void setup(TraceMetadataSetupContext context) {
        context.addServiceType(OpenTelemetryConstants.OPENTELEMETRY_SERVIE, AnnotationKeyMatchers.exact(AnnotationKey.ARGS0));
    }
}
