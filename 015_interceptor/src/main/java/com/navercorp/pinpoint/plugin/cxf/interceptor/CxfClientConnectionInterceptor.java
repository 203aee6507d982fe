/*
 * Runs only after the conduit's createConnection returns, and only inside an active trace. It
 * wraps the returned connection, opens a CXF_CLIENT span event, writes trace headers into the
 * connection and records the event's attributes, then ends the event.
 */
package com.navercorp.pinpoint.plugin.cxf.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.TraceId;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.EgressSDKUtils;
import com.navercorp.pinpoint.plugin.cxf.CxfConstants;

import java.net.HttpURLConnection;

/**
 * After the CXF HTTP conduit has made the connection of an outgoing request: records the request's target as a
 * span event and writes the trace headers into the connection (CxfRequest).
 */
public class CxfClientConnectionInterceptor implements AroundInterceptor {
    private final TraceContext traceContext;
    private final MethodDescriptor descriptor;

    public CxfClientConnectionInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        this.traceContext = traceContext;
        this.descriptor = descriptor;
    }

    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        final Trace trace = traceContext.currentTraceObject();
        // A null result, as when the call threw, fails instanceof just as any other type does, so
        // nothing is recorded without a connection.
        if (trace == null || !(result instanceof HttpURLConnection)) {
            return;
        }
        final CxfRequest request = new CxfRequest((HttpURLConnection) result);
        // One next id serves both the event and the headers, so the span id the server receives
        // equals the event's nextSpanId.
        final TraceId nextId = trace.getTraceId().getNextTraceId();
        EgressSDKUtils.startRecording(traceContext, trace, CxfConstants.CXF_CLIENT, request, nextId);
        try {
            EgressSDKUtils.addRelevantHeadersToRequestForTracing(trace, traceContext, request, nextId);
            EgressSDKUtils.recordAttributesAfter(trace, trace.currentSpanEventRecorder(), target, 0, descriptor, throwable, null);
        } finally {
            // In finally, so the span event ends even when header writing or attribute recording
            // throws.
            trace.traceBlockEnd();
        }
    }
}
