/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): an interceptor placed by a user pointcut.
 */
package com.navercorp.pinpoint.bootstrap.interceptor;

import com.navercorp.pinpoint.bootstrap.instrument.matcher.pointcuts.TransformationDescriptor;

public interface DynamicAroundInterceptor extends AroundInterceptor {

    TransformationDescriptor getTransformationDescriptor();
}
