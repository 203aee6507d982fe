/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent):  an interceptor that gets the first argument.
 */
package com.navercorp.pinpoint.bootstrap.interceptor;

public interface AroundInterceptor1 extends Interceptor {

    void before(Object target, Object arg0);

    void after(Object target, Object arg0, Object result, Throwable throwable);
}
