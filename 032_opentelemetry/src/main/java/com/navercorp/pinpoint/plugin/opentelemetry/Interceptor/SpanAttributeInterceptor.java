/*
 * Forwards each attribute set through an SDK span's setAttribute into the agent trace. The
 * attribute is handed as a string tag to the trace id's addPeekOtStackTag.
 */
package com.navercorp.pinpoint.plugin.opentelemetry.Interceptor;

import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;

import io.opentelemetry.api.common.AttributeKey;

public class SpanAttributeInterceptor implements AroundInterceptor {
    private TraceContext traceContext;

    public SpanAttributeInterceptor(TraceContext traceContext) {
        this.traceContext = traceContext;
    }

    @Override
    public void before(Object target, Object[] args) {

    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        Trace trace = this.traceContext.currentRawTraceObject();
        if (trace == null) {
            return;
        }
        AttributeKey key = (AttributeKey) args[0];
        Object val = args[1];
        String keyStr = key.getKey();
        // String.valueOf renders a null value as the text null instead of throwing; any other
        // value goes through its toString.
        String valStr = String.valueOf(val);
        trace.getTraceId().addPeekOtStackTag(keyStr, valStr);
    }
}
