/*
 * Registers the LETTUCE service type with the trace metadata and pairs it with the args annotation
 * matcher. The command interceptors store their call text under ARGS0.
 */
package com.alibaba.arms.apm.plugin.redis.lettuce;

import com.navercorp.pinpoint.common.trace.AnnotationKeyMatchers;
import com.navercorp.pinpoint.common.trace.TraceMetadataProvider;
import com.navercorp.pinpoint.common.trace.TraceMetadataSetupContext;

public class LettuceMetadataProvider implements TraceMetadataProvider {
    @Override
    public void setup(TraceMetadataSetupContext context) {
        context.addServiceType(LettuceConstants.LETTUCE, AnnotationKeyMatchers.ARGS_MATCHER);
    }
}
