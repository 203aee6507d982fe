/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): an outgoing request seen by an SDK-style client interceptor.
 */
package com.navercorp.pinpoint.bootstrap.interceptor.scope;

import com.navercorp.pinpoint.bootstrap.pair.NameIntValuePair;

public interface ISDKRequest {

    void setRequestHeader(String name, String value);

    boolean isValidRequest();

    NameIntValuePair<String> getHostAndPort();
}
