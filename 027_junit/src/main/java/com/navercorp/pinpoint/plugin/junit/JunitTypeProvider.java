/*
 * Adds the JUNIT_TEST service type from JunitConstants to the trace metadata setup context, making
 * code 6523 a registered service type.
 */
package com.navercorp.pinpoint.plugin.junit;

import com.navercorp.pinpoint.common.trace.TraceMetadataProvider;
import com.navercorp.pinpoint.common.trace.TraceMetadataSetupContext;

public class JunitTypeProvider implements TraceMetadataProvider {

    @Override
    public void setup(TraceMetadataSetupContext context) {
        context.addServiceType(JunitConstants.JUNIT_TEST_TYPE);
    }

}
