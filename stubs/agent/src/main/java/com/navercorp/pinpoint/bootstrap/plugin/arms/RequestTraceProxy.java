/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): reads the trace headers of an incoming request; an
 * empty header counts as missing.
 */
package com.navercorp.pinpoint.bootstrap.plugin.arms;

import com.navercorp.pinpoint.bootstrap.context.Header;
import com.navercorp.pinpoint.bootstrap.plugin.RequestTrace;

public class RequestTraceProxy {

    private final RequestTrace requestTrace;

    public RequestTraceProxy(RequestTrace requestTrace) {
        this.requestTrace = requestTrace;
    }

    /** the header's value, or null when it is missing or empty */
    public String getHeader(Header header) {
        final String value = requestTrace.getHeader(header.toString());
        return value == null || value.isEmpty() ? null : value;
    }

    public String getParentApplication() {
        return getHeader(Header.HTTP_PARENT_APPLICATION_NAME);
    }

    public String getParentRpcName() {
        return getHeader(Header.PARENT_RPC_NAME);
    }
}
