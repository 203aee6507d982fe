/*
 * Wraps a call in a traced block and hands its trace on to asynchronous work. before() opens a
 * block and records the method. after() records a new async context on the same span event, stores
 * it on the target through its accessor, and then ends the block. after() therefore relies on
 * before() having begun the block whose recorder it reads.
 */
package com.navercorp.pinpoint.plugin.hsf.interceptor;

import com.navercorp.pinpoint.bootstrap.async.AsyncContextAccessor;
import com.navercorp.pinpoint.bootstrap.context.AsyncContext;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;

public class FlyzooRunnableWrapperInterceptor implements AroundInterceptor {

    private TraceContext traceContext;
    private MethodDescriptor methodDescriptor;

    public FlyzooRunnableWrapperInterceptor(TraceContext traceContext, MethodDescriptor methodDescriptor) {
        this.traceContext = traceContext;
        this.methodDescriptor = methodDescriptor;
    }

    @Override
    public void before(Object target, Object[] args) {
        final Trace trace = traceContext.currentRawTraceObject();
        if (trace != null) {
            SpanEventRecorder recorder = trace.traceBlockBegin(this.getClass(), target);
            recorder.recordApi(methodDescriptor);
        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        final Trace trace = traceContext.currentRawTraceObject();
        // The async context is recorded before traceBlockEnd so that it attaches to the event this
        // interceptor opened. The block is ended here only for targets that carry the
        // AsyncContextAccessor field.
        if (trace != null && target instanceof AsyncContextAccessor) {
            SpanEventRecorder recorder = trace.currentSpanEventRecorder();
            AsyncContext asyncContext = recorder.recordNextAsyncContext();
            ((AsyncContextAccessor) target)._$PINPOINT$_setAsyncContext(asyncContext);
            trace.traceBlockEnd(this.getClass(), target);
        }
    }

}
