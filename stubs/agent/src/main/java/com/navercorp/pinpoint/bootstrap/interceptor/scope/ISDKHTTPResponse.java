/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the response of an outgoing HTTP request, as an
 * SDK-style client interceptor sees it (EgressSDKUtils.recordAttributesAfter).
 */
package com.navercorp.pinpoint.bootstrap.interceptor.scope;

import com.navercorp.pinpoint.bootstrap.context.Header;

public interface ISDKHTTPResponse {

    int getStatusCode();

    String getURL();

    String getHeaderValue(Header name);

    /** false when there is no response to read */
    boolean isValid();
}
