/*
 * A span-event interceptor that records nothing on entry and, on exit, sets the event's API from
 * the method descriptor. It has the same shape as the four phase interceptors.
 */
package com.navercorp.pinpoint.plugin.schedulerx.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.SpanEventSimpleAroundInterceptorForPlugin;

public class SchedulerXCollectInterceptor extends SpanEventSimpleAroundInterceptorForPlugin {

    public SchedulerXCollectInterceptor(TraceContext traceContext, MethodDescriptor methodDescriptor) {
        super(traceContext, methodDescriptor);

    }

    /**
     * Left empty, so all recording happens in doInAfterTrace.
     */
    @Override
    public void doInBeforeTrace(SpanEventRecorder recorder, Object target, Object[] args) {

    }

    @Override
    public void doInAfterTrace(SpanEventRecorder recorder, Object target, Object[] args, Object result, Throwable throwable) {
        // This is the descriptor the constructor handed to the superclass, identifying the
        // intercepted method.
        recorder.recordApi(methodDescriptor);
    }
}
