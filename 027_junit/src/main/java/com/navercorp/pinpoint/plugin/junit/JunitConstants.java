/*
 * Holds the JUNIT_TEST service type with code 6523, which the type provider registers with the
 * trace metadata.
 */
package com.navercorp.pinpoint.plugin.junit;

import com.navercorp.pinpoint.common.trace.ServiceType;
import com.navercorp.pinpoint.common.trace.ServiceTypeFactory;

public interface JunitConstants {
    ServiceType JUNIT_TEST_TYPE = ServiceTypeFactory.of(6523, "JUNIT_TEST");
}
