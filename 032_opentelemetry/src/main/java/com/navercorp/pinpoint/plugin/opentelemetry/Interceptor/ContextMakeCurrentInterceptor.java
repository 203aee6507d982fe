/*
 * Copies OpenTelemetry baggage into the agent's active trace whenever a Context is made current.
 * The plugin attaches this interceptor to Context.makeCurrent(). Only the after hook does any
 * work: it reads the Baggage of the Context being activated, which is the intercepted target, and
 * writes each entry into the current trace id's baggage.
 */
package com.navercorp.pinpoint.plugin.opentelemetry.Interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.opentelemetry.OpenTelemetryEntryMethod;

import io.opentelemetry.api.baggage.Baggage;
import io.opentelemetry.api.baggage.BaggageEntry;
import io.opentelemetry.context.Context;

import java.util.Map;

public class ContextMakeCurrentInterceptor implements AroundInterceptor {
    private TraceContext traceContext;
    private MethodDescriptor descriptor;
    /**
     * Cached with the trace context at construction, just as StartSpanInterceptor does with its
     * own instance.
     */
    private final MethodDescriptor OPENTELEMETRY_ENTRY_METHOD = new OpenTelemetryEntryMethod();
    private PLogger logger = PLoggerFactory.getLogger(ContextMakeCurrentInterceptor.class);
    public ContextMakeCurrentInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        this.traceContext = traceContext;
        this.descriptor = descriptor;
        traceContext.cacheApi(OPENTELEMETRY_ENTRY_METHOD);
    }
    @Override
    public void before(Object target, Object[] args) {
        
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        try {
            Trace trace = this.traceContext.currentTraceObject();
            // With no active trace there is nowhere to store baggage, so the call passes through
            // untouched.
            if (trace == null) {
                return;
            }
            Context ctx = (Context) target;
            Baggage baggage = Baggage.fromContext(ctx);
            Map<String, BaggageEntry> baggages = baggage.asMap();
            // Keys from asMap are unique, so each key is written once per call; a later
            // makeCurrent of a context with the same baggage writes those keys again.
            for (Map.Entry<String, BaggageEntry> one : baggages.entrySet()) {
                trace.getTraceId().putBaggageItem(one.getKey(), one.getValue().getValue());
            }
        } catch (Throwable t) {
            // Any failure is logged and swallowed, so the application's makeCurrent call never
            // sees an exception from tracing.
            logger.error("ContextMakeCurrentInterceptor after error.", t);
        }
    }
}
