/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): what an SDK-style client interceptor does around an
 * outgoing request: open the span event, put the trace headers into the request (RequestTraceWriter), and record the
 * result.
 */
package com.navercorp.pinpoint.bootstrap.interceptor.scope;

import com.navercorp.pinpoint.bootstrap.context.Header;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.TraceId;
import com.navercorp.pinpoint.bootstrap.pair.NameIntValuePair;
import com.navercorp.pinpoint.bootstrap.plugin.RequestTrace;
import com.navercorp.pinpoint.bootstrap.plugin.arms.OutcomeTraceProxy;
import com.navercorp.pinpoint.bootstrap.plugin.request.RequestTraceWriter;
import com.navercorp.pinpoint.common.plugin.util.HostAndPort;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.common.trace.ServiceType;

import java.util.Enumeration;

public final class EgressSDKUtils {

    private EgressSDKUtils() {
    }

    /**
     * Opens a span event for the request: service type, the request's host:port as end point and destination, and the
     * callee's span id. The caller ends it with trace.traceBlockEnd().
     */
    public static void startRecording(TraceContext traceContext, Trace trace, ServiceType serviceType, ISDKRequest request,
                                      TraceId nextId) {
        final SpanEventRecorder recorder = trace.traceBlockBegin();
        recorder.recordServiceType(serviceType);
        final String endPoint = endPoint(request);
        if (endPoint != null) {
            recorder.recordEndPoint(endPoint);
            recorder.recordDestinationId(endPoint);
        }
        if (nextId != null) {
            recorder.recordNextSpanId(nextId.getSpanId());
        }
    }

    /** names this application as the request's source, traced or not */
    public static void addResourceIDHeaderEvenWithNoTrace(TraceContext traceContext, ISDKRequest request) {
        if (request.isValidRequest()) {
            request.setRequestHeader(Header.HTTP_SRC_RESOURCE_ID.toString(), traceContext.getApplicationName());
        }
    }

    /** the trace headers with the callee's ids, and the host the request goes to */
    public static void addRelevantHeadersToRequestForTracing(Trace trace, TraceContext traceContext, final ISDKRequest request,
                                                             TraceId nextId) {
        if (!request.isValidRequest()) {
            return;
        }
        new RequestTraceWriter(traceContext).write(new OutcomeTraceProxy(new RequestTrace() {
            @Override
            public String getHeader(String name) {
                return null;
            }

            @Override
            public void setHeader(String name, String value) {
                request.setRequestHeader(name, value);
            }

            @Override
            public Enumeration getHeaderNames() {
                return null;
            }
        }), trace, nextId);
        final String endPoint = endPoint(request);
        if (endPoint != null && trace.canSampled()) {
            request.setRequestHeader(Header.HTTP_HOST.toString(), endPoint);
        }
    }

    /**
     * Records the API, the status (the response's when it is valid, else statusCode; 500 or more marks an error), the
     * response's URL and the exception on the request's span event.
     */
    public static void recordAttributesAfter(Trace trace, SpanEventRecorder recorder, Object target, int statusCode,
                                             MethodDescriptor descriptor, Throwable throwable, ISDKHTTPResponse response) {
        recorder.recordApi(descriptor);
        final boolean validResponse = response != null && response.isValid();
        final int status = validResponse ? response.getStatusCode() : statusCode;
        if (status > 0) {
            recorder.recordAttribute(AnnotationKey.HTTP_STATUS_CODE, status);
        }
        if (validResponse && response.getURL() != null) {
            recorder.recordAttribute(AnnotationKey.HTTP_URL, response.getURL());
        }
        if (throwable != null) {
            recorder.recordException(throwable);
        } else if (status >= 500) {
            recorder.recordError();
        }
    }

    private static String endPoint(ISDKRequest request) {
        final NameIntValuePair<String> hostAndPort = request.getHostAndPort();
        if (hostAndPort == null || hostAndPort.getName() == null) {
            return null;
        }
        return HostAndPort.toHostAndPortString(hostAndPort.getName(), hostAndPort.getValue());
    }
}
