package com.navercorp.pinpoint.plugin.netty.interceptor.http;

import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.plugin.netty.method.RequestTraceId;

/**
 * After an HTTP message is built: a message built while a trace is bound to the thread (a response a handler makes
 * for the request it serves) keeps that trace's id.
 */
public class HttpMessageInterceptor implements AroundInterceptor {

    private final TraceContext traceContext;

    public HttpMessageInterceptor(TraceContext traceContext) {
        this.traceContext = traceContext;
    }

    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        Trace trace = traceContext.currentRawTraceObject();
        if (trace != null && throwable == null && target instanceof RequestTraceId) {
            ((RequestTraceId) target)._$PINPOINT$_setTraceId(trace.getTraceId());
        }
    }
}
