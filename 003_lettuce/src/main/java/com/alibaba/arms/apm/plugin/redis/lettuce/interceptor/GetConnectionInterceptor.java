package com.alibaba.arms.apm.plugin.redis.lettuce.interceptor;

import com.alibaba.arms.apm.plugin.redis.lettuce.EndPointAccessor;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.SpanEventSimpleAroundInterceptorForPlugin;

import io.lettuce.core.ConnectionFuture;

/**
 * Copies the remote address of a connection future onto the returned connection. The invocation
 * handler interceptors later read it back.
 */
public class GetConnectionInterceptor extends SpanEventSimpleAroundInterceptorForPlugin {

    public GetConnectionInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        super(traceContext, descriptor);
    }

    @Override
    protected void doInBeforeTrace(SpanEventRecorder recorder, Object target, Object[] args) {

    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        // Stamped before the trace check, so a connection made outside a trace gets its endpoint too.
        // The first argument is cast to ConnectionFuture, so it must be one.
        ConnectionFuture future = (ConnectionFuture) args[0];
        // Only results that implement EndPointAccessor are stamped. Others are left without an
        // endpoint.
        if (result instanceof EndPointAccessor) {
            ((EndPointAccessor) result)._$PINPOINT$_setEndPoint(future.getRemoteAddress().toString());
        }
        super.after(target, args, result, throwable);
    }

    @Override
    protected void doInAfterTrace(SpanEventRecorder recorder, Object target, Object[] args, Object result, Throwable throwable) {
    }
}
