/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): writes into an outgoing request the headers with which
 * the callee continues the trace: the callee's ids (transaction, span, parent span, flags), this application's name and
 * type, the transaction type, project and monitoring group. An unsampled trace writes only HTTP_SAMPLED "s0".
 */
package com.navercorp.pinpoint.bootstrap.plugin.request;

import com.navercorp.pinpoint.bootstrap.context.Header;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.TraceId;
import com.navercorp.pinpoint.bootstrap.plugin.arms.OutcomeTraceProxy;

public class RequestTraceWriter {

    static final String NOT_SAMPLED = "s0";

    private final TraceContext traceContext;

    public RequestTraceWriter(TraceContext traceContext) {
        this.traceContext = traceContext;
    }

    /**
     * @param nextId the ids of the callee's span (trace.getTraceId().getNextTraceId())
     */
    public void write(OutcomeTraceProxy request, Trace trace, TraceId nextId) {
        if (!trace.canSampled()) {
            request.setHeader(Header.HTTP_SAMPLED, NOT_SAMPLED);
            return;
        }
        request.setHeader(Header.HTTP_TRACE_ID, nextId.getTransactionId());
        request.setHeader(Header.HTTP_SPAN_ID, String.valueOf(nextId.getSpanId()));
        request.setHeader(Header.HTTP_PARENT_SPAN_ID, String.valueOf(nextId.getParentSpanId()));
        request.setHeader(Header.HTTP_FLAGS, String.valueOf(nextId.getFlags()));
        request.setHeader(Header.HTTP_PARENT_APPLICATION_NAME, traceContext.getApplicationName());
        request.setHeader(Header.HTTP_PARENT_APPLICATION_TYPE, String.valueOf(traceContext.getServerTypeCode()));
        request.setHeader(Header.HTTP_SRC_RESOURCE_ID, traceContext.getApplicationName());
        setIfPresent(request, Header.HTTP_TX_TYPE, trace.getTxType());
        setIfPresent(request, Header.PROJECT_ID, traceContext.getProjectID());
        setIfPresent(request, Header.HTTP_MONITORING_GROUP, traceContext.getMonitoringGroup());
    }

    private static void setIfPresent(OutcomeTraceProxy request, Header header, String value) {
        if (value != null && !value.isEmpty()) {
            request.setHeader(header, value);
        }
    }
}
