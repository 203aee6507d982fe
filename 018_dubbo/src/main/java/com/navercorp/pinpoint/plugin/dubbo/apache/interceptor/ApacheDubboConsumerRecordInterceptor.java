/*
 * Records each Dubbo 2.7 consumer call after it has returned. before does nothing, because the
 * recording needs the result. after looks up the current trace and, only while
 * YitRecorder.recording confirms recording, hands the target, the single argument, the result and
 * any throwable to the shared ApacheDubboRecorder.
 */
package com.navercorp.pinpoint.plugin.dubbo.apache.interceptor;

import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor1;
import com.navercorp.pinpoint.bootstrap.recorder.YitRecorder;
import com.navercorp.pinpoint.plugin.dubbo.version.apache.ApacheDubboRecorder;

/**
 * Records a Dubbo 2.7 consumer call, once its result is there, for replay.
 */
public class ApacheDubboConsumerRecordInterceptor implements AroundInterceptor1 {

    private final TraceContext traceContext;

    public ApacheDubboConsumerRecordInterceptor(TraceContext traceContext) {
        this.traceContext = traceContext;
    }

    @Override
    public void before(Object target, Object arg0) {
    }

    @Override
    public void after(Object target, Object arg0, Object result, Throwable throwable) {
        Trace trace = traceContext.currentTraceObject();
        // The trace is read on the calling thread at return time; when nothing is recording, the
        // call's result and throwable pass through unchanged.
        if (YitRecorder.recording(traceContext, trace)) {
            ApacheDubboRecorder.getINSTANCE().recordDubboConsumer(trace, target, arg0, result, throwable);
        }
    }
}
