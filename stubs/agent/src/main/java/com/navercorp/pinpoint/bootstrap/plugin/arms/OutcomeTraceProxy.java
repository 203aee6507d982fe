/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): writes the trace headers into an outgoing request.
 */
package com.navercorp.pinpoint.bootstrap.plugin.arms;

import com.navercorp.pinpoint.bootstrap.context.Header;
import com.navercorp.pinpoint.bootstrap.plugin.RequestTrace;

public class OutcomeTraceProxy {

    private final RequestTrace requestTrace;

    public OutcomeTraceProxy(RequestTrace requestTrace) {
        this.requestTrace = requestTrace;
    }

    public void setHeader(Header header, String value) {
        requestTrace.setHeader(header.toString(), value);
    }
}
