/*
 * Traces a memcached client call once it returns. Nothing runs before the call; afterwards the
 * call's arguments, result and error go to the record manager, and then the span event is tagged.
 */
package com.navercorp.pinpoint.plugin.arcus.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.SpanEventSimpleAroundInterceptorForPlugin;
import com.navercorp.pinpoint.plugin.arcus.ArcusConstants;
import com.navercorp.pinpoint.plugin.arcus.record.MemcachedMethodInfoManager;

/**
 * Records a memcached/arcus client call as a MEMCACHED span event and records it for replay; a returned future keeps
 * the record until FutureGetInterceptor gives its value.
 */
public class ApiInterceptor extends SpanEventSimpleAroundInterceptorForPlugin {

    public ApiInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        super(traceContext, descriptor);
    }

    @Override
    protected void doInBeforeTrace(SpanEventRecorder recorder, Object target, Object[] args) {
    }

    @Override
    protected void doInAfterTrace(SpanEventRecorder recorder, Object target, Object[] args, Object result, Throwable throwable) {
        // Runs before the event is tagged; when the result is a future, the record is kept on it
        // here rather than completed.
        MemcachedMethodInfoManager.recordOrSaveInfo(traceContext, getMethodDescriptor(), args, result, throwable);
        recorder.recordApi(getMethodDescriptor());
        recorder.recordServiceType(ArcusConstants.MEMCACHED);
        // The destination is the service type's constant name, so all memcached calls share one
        // destination whatever server they reach.
        recorder.recordDestinationId(ArcusConstants.MEMCACHED.getName());
        recorder.recordException(throwable);
    }
}
