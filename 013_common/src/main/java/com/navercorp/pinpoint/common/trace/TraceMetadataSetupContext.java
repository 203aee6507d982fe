/*
 * Stand-in: receives the service types and annotation keys a TraceMetadataProvider registers.
 */
package com.navercorp.pinpoint.common.trace;

public interface TraceMetadataSetupContext {

    void addServiceType(ServiceType serviceType);

    void addServiceType(ServiceType serviceType, AnnotationKeyMatcher primaryAnnotationKeyMatcher);

    void addAnnotationKey(AnnotationKey annotationKey);
}
