/*
 * Stand-in: receives the service types a TraceMetadataProvider registers.
 */
package com.navercorp.pinpoint.common.trace;

public interface TraceMetadataSetupContext {

    void addServiceType(ServiceType serviceType);

    void addServiceType(ServiceType serviceType, AnnotationKeyMatcher primaryAnnotationKeyMatcher);
}
