/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent):  called before and after the intercepted method with all its arguments.
 */
package com.navercorp.pinpoint.bootstrap.interceptor;

public interface AroundInterceptor extends Interceptor {

    void before(Object target, Object[] args);

    void after(Object target, Object[] args, Object result, Throwable throwable);
}
