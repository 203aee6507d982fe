/*
 * Registers both VoltDB service types from VoltdbConstants with the trace metadata context, each
 * paired with a matcher for exactly the ARGS0 annotation key.
 */
package com.navercorp.pinpoint.plugin.voltdb;

import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.common.trace.AnnotationKeyMatchers;
import com.navercorp.pinpoint.common.trace.TraceMetadataProvider;
import com.navercorp.pinpoint.common.trace.TraceMetadataSetupContext;

public class VoltdbTypeProvider implements TraceMetadataProvider {
    @Override
    public void setup(TraceMetadataSetupContext context) {
        // Both calls use the same matcher; only the service type differs between them.
        context.addServiceType(VoltdbConstants.VOLTDB, AnnotationKeyMatchers.exact(AnnotationKey.ARGS0));
        context.addServiceType(VoltdbConstants.VOLTDB_EXECUTE_QUERY, AnnotationKeyMatchers.exact(AnnotationKey.ARGS0));
    }
}
