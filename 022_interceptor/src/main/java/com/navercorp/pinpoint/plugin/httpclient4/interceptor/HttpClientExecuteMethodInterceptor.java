/*
 * Turns each doExecute call into one outgoing-request span event. before() stores the target host
 * and port on the scope's current invocation. It then wraps the request as an Http4Request and
 * starts recording with a newly derived child trace id. It also adds the tracing headers to the
 * outgoing request. after() runs only when that attachment is present. It builds the status code
 * and full URL, records them, and always ends the block.
 */
package com.navercorp.pinpoint.plugin.httpclient4.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.TraceId;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.EgressSDKUtils;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.ISDKRequest;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScope;
import com.navercorp.pinpoint.plugin.httpclient4.HttpCallContext;
import com.navercorp.pinpoint.plugin.httpclient4.HttpClient4Constants;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 * Around doExecute(HttpHost, HttpRequest, HttpContext): opens the span event with the target's host and port
 * (kept on the scope for Http4Request), writes the trace headers into the request, and records the response.
 */
public class HttpClientExecuteMethodInterceptor implements AroundInterceptor {

    /**
     * Source of the current thread's trace in both before() and after().
     */
    private final TraceContext traceContext;
    /**
     * Descriptor of the intercepted doExecute, recorded as the API in after().
     */
    private final MethodDescriptor descriptor;
    /**
     * The scope whose current invocation carries the HttpCallContext from before() to Http4Request
     * and after().
     */
    private final InterceptorScope interceptorScope;

    /**
     * The three arguments are injected by the framework when it creates a scoped interceptor.
     */
    public HttpClientExecuteMethodInterceptor(TraceContext traceContext, MethodDescriptor descriptor, InterceptorScope interceptorScope) {
        this.traceContext = traceContext;
        this.descriptor = descriptor;
        this.interceptorScope = interceptorScope;
    }

    @Override
    public void before(Object target, Object[] args) {
        // Only a call made inside an existing trace is recorded; without one, nothing is attached
        // and after() returns early.
        final Trace trace = traceContext.currentTraceObject();
        // If args[1] is not an HttpRequest, no attachment is set, which tells after() to skip this
        // call.
        if (trace == null || !(args[1] instanceof HttpRequest)) {
            return;
        }
        final HttpHost host = (HttpHost) args[0];
        // A null host is stored as HttpCallContext(null, -1), so the attachment still marks the
        // call as recorded.
        interceptorScope.getCurrentInvocation().setAttachment(host == null ? new HttpCallContext(null, -1) : new HttpCallContext(host.getHostName(), host.getPort()));

        // A single child id is used for both the span event and the headers, so the receiving side
        // continues under the span id this call hands on.
        final TraceId nextId = trace.getTraceId().getNextTraceId();
        // The wrapper reads host and port from the scope, so the attachment must be set before
        // this point.
        final ISDKRequest request = new Http4Request((HttpRequest) args[1], interceptorScope);
        // Opens the span event with the HttpClient 4 service type; after() closes it with
        // traceBlockEnd.
        EgressSDKUtils.startRecording(traceContext, trace, HttpClient4Constants.HTTP_CLIENT_4, request, nextId);
        // Writes the trace headers into the real request before doExecute sends it.
        EgressSDKUtils.addRelevantHeadersToRequestForTracing(trace, traceContext, request, nextId);
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        final Trace trace = traceContext.currentTraceObject();
        // no attachment: before() opened no span event
        if (trace == null || !(interceptorScope.getCurrentInvocation().getAttachment() instanceof HttpCallContext)) {
            return;
        }
        try {
            // When the result is not an HttpResponse, for example when doExecute threw, the
            // recorded status code is 0.
            final int statusCode = result instanceof HttpResponse ? ((HttpResponse) result).getStatusLine().getStatusCode() : 0;
            final HttpHost host = (HttpHost) args[0];
            // The request line's URI may be relative ("/a?b") or already absolute.
            String url = ((HttpRequest) args[1]).getRequestLine().getUri();
            if (host != null && url.startsWith("/")) {
                url = host.toURI() + url;
            }
            // Records the status, the URL, the result and any exception on the span event that
            // before() opened.
            EgressSDKUtils.recordAttributesAfter(trace, trace.currentSpanEventRecorder(), target, statusCode, descriptor, throwable,
                    new Http4SDKResponse(statusCode, url, result));
        } finally {
            // Ending the block in finally closes the span event even if recording fails, so later
            // events are not nested under it.
            trace.traceBlockEnd();
        }
    }
}
