/*
 * Adds the outgoing trace headers to an OkHttp request builder before it builds. It uses the
 * callee TraceId that the call-execute interceptor left on the scope invocation, and stamps the
 * request's host and port on the current span event. Subclasses decide, per OkHttp version, how
 * the builder is wrapped as an ISDKRequest, and return null when it cannot serve. With no wrapper
 * or no current trace nothing happens. after() is empty, so all work is done before the Request
 * object exists.
 */
package com.navercorp.pinpoint.plugin.okhttp.interceptor;

import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.TraceId;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.EgressSDKUtils;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.ISDKRequest;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScope;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScopeInvocation;
import com.navercorp.pinpoint.bootstrap.pair.NameIntValuePair;
import com.navercorp.pinpoint.common.plugin.util.HostAndPort;

/**
 * Before Request.Builder.build() inside a traced Call.execute(): writes the trace headers into the builder and
 * records the request's host and port on the call's span event.
 */
public abstract class AbstractRequestBuilderBuildMethodInterceptor implements AroundInterceptor {

    private final TraceContext traceContext;
    private final InterceptorScope interceptorScope;

    protected AbstractRequestBuilderBuildMethodInterceptor(TraceContext traceContext, InterceptorScope interceptorScope) {
        this.traceContext = traceContext;
        this.interceptorScope = interceptorScope;
    }

    /** the builder as an ISDKRequest, or null when the scope carries no callee ids */
    protected abstract ISDKRequest newRequest(Object builder, InterceptorScopeInvocation invocation);

    @Override
    public void before(Object target, Object[] args) {
        final InterceptorScopeInvocation invocation = interceptorScope.getCurrentInvocation();
        // newRequest runs before the trace check, so a builder outside any trace is still wrapped
        // and then dropped.
        final ISDKRequest request = newRequest(target, invocation);
        final Trace trace = traceContext.currentTraceObject();
        if (request == null || trace == null) {
            return;
        }
        // The cast assumes a non-null request implies a TraceId attachment, which is the contract
        // stated for newRequest.
        EgressSDKUtils.addRelevantHeadersToRequestForTracing(trace, traceContext, request, (TraceId) invocation.getAttachment());
        final NameIntValuePair<String> hostAndPort = request.getHostAndPort();
        final String endPoint = HostAndPort.toHostAndPortString(hostAndPort.getName(), hostAndPort.getValue());
        final SpanEventRecorder recorder = trace.currentSpanEventRecorder();
        recorder.recordEndPoint(endPoint);
        recorder.recordDestinationId(endPoint);
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
    }
}
