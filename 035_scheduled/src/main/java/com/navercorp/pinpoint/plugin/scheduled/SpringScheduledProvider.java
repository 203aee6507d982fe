/*
 * Declares the SPRING_SCHEDULED service type to the trace metadata, pairing it with an exact
 * matcher on the ARGS0 annotation key, so spans the interceptor records under that type are
 * recognised.
 */
package com.navercorp.pinpoint.plugin.scheduled;

import com.navercorp.pinpoint.common.arms.constants.ServiceTypeConstants;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.common.trace.AnnotationKeyMatchers;
import com.navercorp.pinpoint.common.trace.TraceMetadataProvider;
import com.navercorp.pinpoint.common.trace.TraceMetadataSetupContext;

public class SpringScheduledProvider implements TraceMetadataProvider {

  @Override
  public void setup(TraceMetadataSetupContext context) {

    context.addServiceType(ServiceTypeConstants.SPRING_SCHEDULED,
        AnnotationKeyMatchers.exact(AnnotationKey.ARGS0));
  }
}
