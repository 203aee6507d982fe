package com.navercorp.pinpoint.plugin.dubbo.apache.interceptor;

import com.navercorp.pinpoint.bootstrap.async.AsyncContextAccessor;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.recorder.YitRecorder;
import com.navercorp.pinpoint.plugin.dubbo.version.apache.ApacheDubboClassService;
import com.navercorp.pinpoint.plugin.dubbo.version.apache.ApacheDubboRecorder;

/**
 * On the future of an async Dubbo 2.7 call (DefaultFuture(Channel, Request, int)): hands the caller's trace to the
 * thread that completes it (an AsyncContext of the current span event) and, while recording, keeps the call's meta on
 * it, so that ApacheFutureDoReceivedInterceptor records the call when its response arrives.
 */
public class ApacheDefaultFutureInterceptor implements AroundInterceptor {

    private final TraceContext traceContext;

    public ApacheDefaultFutureInterceptor(TraceContext traceContext) {
        this.traceContext = traceContext;
    }

    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        if (throwable != null || !ApacheDubboClassService.getINSTANCE().isRequestAndAsync(args)) {
            return;
        }
        Trace trace = traceContext.currentTraceObject();
        if (trace == null) {
            return;
        }
        SpanEventRecorder recorder = trace.currentSpanEventRecorder();
        if (recorder != null && target instanceof AsyncContextAccessor) {
            ((AsyncContextAccessor) target)._$PINPOINT$_setAsyncContext(recorder.recordNextAsyncContext());
        }
        if (YitRecorder.recording(traceContext, trace)) {
            ApacheDubboRecorder.getINSTANCE().recordDubboFuture(target, args[1]);
        }
    }
}
