/*
 * Registers ZookeeperConstants.ZOOKEEPER with the trace metadata, paired with an exact matcher on
 * the ARGS0 annotation key.
 */
package com.navercorp.pinpoint.plugin.zookeeper;

import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.common.trace.AnnotationKeyMatchers;
import com.navercorp.pinpoint.common.trace.TraceMetadataProvider;
import com.navercorp.pinpoint.common.trace.TraceMetadataSetupContext;

public class ZookeeperTraceMetadataProvider implements TraceMetadataProvider {

    @Override
    public void setup(TraceMetadataSetupContext context) {
        context.addServiceType(ZookeeperConstants.ZOOKEEPER, AnnotationKeyMatchers.exact(AnnotationKey.ARGS0));
    }
}
