/*
 * Registers the SCHEDULERX service type, which SchedulerXStartInterceptor records on its spans,
 * with the trace metadata setup and pairs it with an exact matcher on the ARGS0 annotation key.
 */
package com.navercorp.pinpoint.plugin.schedulerx;

import com.navercorp.pinpoint.common.arms.constants.ServiceTypeConstants;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.common.trace.AnnotationKeyMatchers;
import com.navercorp.pinpoint.common.trace.TraceMetadataProvider;
import com.navercorp.pinpoint.common.trace.TraceMetadataSetupContext;

public class SchedulerXTypeProvider implements TraceMetadataProvider {

    @Override
    public void setup(TraceMetadataSetupContext context) {
        context.addServiceType(ServiceTypeConstants.SCHEDULERX, AnnotationKeyMatchers.exact(AnnotationKey.ARGS0));

    }
}
