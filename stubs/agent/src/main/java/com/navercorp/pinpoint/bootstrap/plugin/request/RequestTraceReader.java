/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): starts the trace of an incoming request from its
 * headers (what RequestTraceWriter wrote): HTTP_SAMPLED "s0" gives an unsampled trace, a transaction id continues the
 * caller's trace with the ids sent, otherwise a new trace starts, named after the request. The gray tag a caller asks for
 * (x-mse-tag) goes into the trace's baggage with priority 100, where the micro-service routers read it.
 */
package com.navercorp.pinpoint.bootstrap.plugin.request;

import com.navercorp.pinpoint.bootstrap.context.Header;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.TraceId;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryUtil;
import com.navercorp.pinpoint.bootstrap.microservice.canary.Tag;
import com.navercorp.pinpoint.bootstrap.plugin.arms.RequestTraceProxy;
import com.navercorp.pinpoint.bootstrap.util.NumberUtils;

import java.util.Collections;

public class RequestTraceReader {

    private final TraceContext traceContext;

    public RequestTraceReader(TraceContext traceContext) {
        this.traceContext = traceContext;
    }

    /**
     * @param rpcName the name of the request (service and method, URI); the transaction type when the caller sent none
     */
    public Trace read(String rpcName, RequestTraceProxy request) {
        if (RequestTraceWriter.NOT_SAMPLED.equals(request.getHeader(Header.HTTP_SAMPLED))) {
            return traceContext.disableSampling();
        }
        final String sentTxType = request.getHeader(Header.HTTP_TX_TYPE);
        final String txType = sentTxType != null ? sentTxType : rpcName;
        final String srcResourceId = request.getHeader(Header.HTTP_SRC_RESOURCE_ID);
        final String transactionId = request.getHeader(Header.HTTP_TRACE_ID);
        if (transactionId == null) {
            return tagged(traceContext.newTraceObject(txType, srcResourceId), request);
        }
        final long parentSpanId = NumberUtils.parseLong(request.getHeader(Header.HTTP_PARENT_SPAN_ID), -1L);
        final long spanId = NumberUtils.parseLong(request.getHeader(Header.HTTP_SPAN_ID), -1L);
        final short flags = NumberUtils.parseShort(request.getHeader(Header.HTTP_FLAGS), (short) 0);
        final boolean callChain = "true".equalsIgnoreCase(request.getHeader(Header.HTTP_CALL_CHAIN));
        final boolean suppressCallChain = "true".equalsIgnoreCase(request.getHeader(Header.HTTP_SUPPRESS_CALL_CHAIN));
        final TraceId traceId = traceContext.createTraceId(transactionId, parentSpanId, spanId, flags, txType, srcResourceId,
                callChain, suppressCallChain);
        return tagged(traceContext.continueTraceObject(traceId), request);
    }

    private static Trace tagged(Trace trace, RequestTraceProxy request) {
        final String name = request.getHeader(Header.MSE_TAG);
        if (trace != null && name != null) {
            final Tag tag = new Tag(name);
            tag.setPriority(100);
            trace.getTraceId().baggageItems().put("__microservice_tag__", CanaryUtil.toJSONString(Collections.singletonList(tag)));
        }
        return trace;
    }
}
