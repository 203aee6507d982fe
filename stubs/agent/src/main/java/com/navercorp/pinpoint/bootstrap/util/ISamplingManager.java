/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): decides whether an instrumented point is sampled.
 */
package com.navercorp.pinpoint.bootstrap.util;

import com.navercorp.pinpoint.bootstrap.instrument.matcher.pointcuts.TransformationDescriptor;

public interface ISamplingManager {

    ISamplingManager register(TransformationDescriptor descriptor);

    boolean shouldSample(TransformationDescriptor descriptor);
}
