/*
 * Registers the REDIS service type with the trace metadata, pairing it with an exact matcher on
 * the REDIS_IO annotation key so that annotation is tied to Redis spans.
 */
package com.navercorp.pinpoint.plugin.redis;

import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.common.trace.AnnotationKeyMatchers;
import com.navercorp.pinpoint.common.trace.TraceMetadataProvider;
import com.navercorp.pinpoint.common.trace.TraceMetadataSetupContext;

public class RedisTypeProvider implements TraceMetadataProvider {
    public void setup(TraceMetadataSetupContext context) {
        context.addServiceType(RedisConstants.REDIS, AnnotationKeyMatchers.exact(AnnotationKey.REDIS_IO));
    }
}
