/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent):  an interceptor that gets the first two arguments.
 */
package com.navercorp.pinpoint.bootstrap.interceptor;

public interface AroundInterceptor2 extends Interceptor {

    void before(Object target, Object arg0, Object arg1);

    void after(Object target, Object arg0, Object arg1, Object result, Throwable throwable);
}
