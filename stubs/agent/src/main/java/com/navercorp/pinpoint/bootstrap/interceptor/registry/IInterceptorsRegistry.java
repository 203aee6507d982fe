/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): where interceptors placed at run time are kept.
 */
package com.navercorp.pinpoint.bootstrap.interceptor.registry;

public interface IInterceptorsRegistry<T> {

    void register(T interceptor);
}
