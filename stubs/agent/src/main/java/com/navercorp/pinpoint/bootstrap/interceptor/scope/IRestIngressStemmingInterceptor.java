/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): marks a REST server interceptor whose transaction type
 * comes from the web framework's matched mapping pattern (BaseStemmingInterceptor).
 */
package com.navercorp.pinpoint.bootstrap.interceptor.scope;

public interface IRestIngressStemmingInterceptor {
}
