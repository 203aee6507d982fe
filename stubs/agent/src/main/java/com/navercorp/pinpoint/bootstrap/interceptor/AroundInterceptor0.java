/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent):  an interceptor of a method without arguments.
 */
package com.navercorp.pinpoint.bootstrap.interceptor;

public interface AroundInterceptor0 extends Interceptor {

    void before(Object target);

    void after(Object target, Object result, Throwable throwable);
}
