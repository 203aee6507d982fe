/*
 * Registers the GUAVA service type with the framework and binds the CACHE_EXIST annotation key to
 * it by exact match, so the cache results the interceptors record belong to that type.
 */
package com.navercorp.pinpoint.plugin.guava;

import com.navercorp.pinpoint.common.trace.AnnotationKeyMatchers;
import com.navercorp.pinpoint.common.trace.TraceMetadataProvider;
import com.navercorp.pinpoint.common.trace.TraceMetadataSetupContext;

public class GuavaTypeProvider implements TraceMetadataProvider {

    @Override
    public void setup(TraceMetadataSetupContext context) {
        context.addServiceType(GuavaConstants.GUAVA, AnnotationKeyMatchers.exact(GuavaConstants.CACHE_EXIST));
    }
}
