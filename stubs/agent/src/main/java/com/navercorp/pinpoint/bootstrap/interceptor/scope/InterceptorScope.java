/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): a named scope shared by interceptors; each thread has its own
 * invocation of it.
 */
package com.navercorp.pinpoint.bootstrap.interceptor.scope;

public interface InterceptorScope {

    String getName();

    InterceptorScopeInvocation getCurrentInvocation();
}
