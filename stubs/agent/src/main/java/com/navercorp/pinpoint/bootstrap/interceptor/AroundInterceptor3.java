/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent):  an interceptor that gets the first three arguments.
 */
package com.navercorp.pinpoint.bootstrap.interceptor;

public interface AroundInterceptor3 extends Interceptor {

    void before(Object target, Object arg0, Object arg1, Object arg2);

    void after(Object target, Object arg0, Object arg1, Object arg2, Object result, Throwable throwable);
}
