/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent):  marker of every interceptor.
 */
package com.navercorp.pinpoint.bootstrap.interceptor;

public interface Interceptor {
}
