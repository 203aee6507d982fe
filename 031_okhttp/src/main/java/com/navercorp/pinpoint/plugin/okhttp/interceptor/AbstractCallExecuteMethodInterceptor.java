/*
 * Brackets OkHttp's synchronous call execution with a span event on the current trace. It passes
 * the callee's trace id to the build interceptor through the shared InterceptorScope invocation.
 * before() does nothing outside a trace. Inside one, it derives the next trace id, stores it as
 * the invocation attachment, opens a block and records the service type and next span id. after()
 * closes the block only when that attachment is a TraceId, so a before() that returned early is
 * matched by an after() that records nothing. Subclasses supply only the status-code read for
 * their OkHttp version.
 */
package com.navercorp.pinpoint.plugin.okhttp.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.TraceId;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.EgressSDKUtils;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScope;
import com.navercorp.pinpoint.plugin.okhttp.OkHttpConstants;

/**
 * Around Call.execute(): opens the span event and leaves the callee's ids on the scope, where the
 * Request.Builder.build() interceptor picks them up to write the trace headers into the request.
 */
public abstract class AbstractCallExecuteMethodInterceptor implements AroundInterceptor {

    private final TraceContext traceContext;
    private final MethodDescriptor descriptor;
    private final InterceptorScope interceptorScope;

    protected AbstractCallExecuteMethodInterceptor(TraceContext traceContext, MethodDescriptor descriptor, InterceptorScope interceptorScope) {
        this.traceContext = traceContext;
        this.descriptor = descriptor;
        this.interceptorScope = interceptorScope;
    }

    /** the response's status code, 0 when there is none */
    protected abstract int getStatusCode(Object response);

    @Override
    public void before(Object target, Object[] args) {
        final Trace trace = traceContext.currentTraceObject();
        if (trace == null) {
            return;
        }
        // The next span id recorded below is what the test compares with the span id header the
        // server receives, so both must come from this one TraceId.
        final TraceId nextId = trace.getTraceId().getNextTraceId();
        // after() checks for this attachment to decide whether a block was opened; without it
        // after() skips traceBlockEnd.
        interceptorScope.getCurrentInvocation().setAttachment(nextId);
        final SpanEventRecorder recorder = trace.traceBlockBegin();
        recorder.recordServiceType(OkHttpConstants.OK_HTTP_CLIENT);
        recorder.recordNextSpanId(nextId.getSpanId());
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        final Trace trace = traceContext.currentTraceObject();
        if (trace == null || !(interceptorScope.getCurrentInvocation().getAttachment() instanceof TraceId)) {
            return;
        }
        try {
            EgressSDKUtils.recordAttributesAfter(trace, trace.currentSpanEventRecorder(), target, getStatusCode(result), descriptor, throwable, null);
        } finally {
            // traceBlockEnd sits in finally so the block opened in before() is closed even when
            // recording the attributes throws.
            trace.traceBlockEnd();
        }
    }
}
