/*
 * Bound by SchedulerXPlugin to a configured processor's kill(JobContext) method. Each call becomes
 * a span event whose only explicit data is the method's API, recorded after the call.
 */
package com.navercorp.pinpoint.plugin.schedulerx.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.SpanEventSimpleAroundInterceptorForPlugin;

public class SchedulerXKillInterceptor extends SpanEventSimpleAroundInterceptorForPlugin {

    public SchedulerXKillInterceptor(TraceContext traceContext, MethodDescriptor methodDescriptor) {
        super(traceContext, methodDescriptor);
    }

    /**
     * No arguments are read, so the JobContext passed to kill is not recorded.
     */
    @Override
    public void doInBeforeTrace(SpanEventRecorder recorder, Object target, Object[] args) {

    }

    @Override
    public void doInAfterTrace(SpanEventRecorder recorder, Object target, Object[] args, Object result, Throwable throwable) {
        recorder.recordApi(methodDescriptor);
    }
}
