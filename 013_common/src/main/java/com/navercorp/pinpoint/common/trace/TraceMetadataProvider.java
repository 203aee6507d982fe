/*
 * Stand-in: a plug-in's registration of its service types and annotation keys, found with ServiceLoader.
 */
package com.navercorp.pinpoint.common.trace;

public interface TraceMetadataProvider {

    void setup(TraceMetadataSetupContext context);
}
