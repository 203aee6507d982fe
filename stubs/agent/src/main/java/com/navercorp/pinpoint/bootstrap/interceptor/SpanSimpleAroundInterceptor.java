/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent):  base of an interceptor that opens a span
 * (createTrace) before the method and closes it after.
 */
package com.navercorp.pinpoint.bootstrap.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.logging.PLogger;
import com.navercorp.pinpoint.bootstrap.logging.PLoggerFactory;

/**
 * Opens a span through createTrace in before and, in after, removes and closes the thread's trace
 * even when the hook throws; hooks run only on sampled traces.
 */
public abstract class SpanSimpleAroundInterceptor implements AroundInterceptor {

    protected final PLogger logger;
    protected final boolean isDebug;
    protected final TraceContext traceContext;
    protected final MethodDescriptor methodDescriptor;

    protected SpanSimpleAroundInterceptor(TraceContext traceContext, MethodDescriptor methodDescriptor, Class<?> childClazz) {
        this.traceContext = traceContext;
        this.methodDescriptor = methodDescriptor;
        this.logger = PLoggerFactory.getLogger(childClazz);
        this.isDebug = logger.isDebugEnabled();
    }

    @Override
    public void before(Object target, Object[] args) {
        if (isDebug) {
            logger.beforeInterceptor(target, args);
        }
        try {
            final Trace trace = createTrace(target, args);
            if (trace == null || !trace.canSampled()) {
                return;
            }
            doInBeforeTrace(trace.getSpanRecorder(), target, args);
        } catch (Throwable th) {
            logger.warn("BEFORE. Caused:{}", th.getMessage(), th);
        }
    }

    /** the trace this span belongs to; by default a new trace bound to the thread */
    protected Trace createTrace(Object target, Object[] args) {
        // A default only in this stub: in Pinpoint createTrace is abstract, so each subclass must
        // make its own trace.
        return traceContext.newTraceObject();
    }

    protected abstract void doInBeforeTrace(SpanRecorder recorder, Object target, Object[] args);

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        if (isDebug) {
            logger.afterInterceptor(target, args, result, throwable);
        }
        final Trace trace = traceContext.currentRawTraceObject();
        if (trace == null) {
            return;
        }
        try {
            if (trace.canSampled()) {
                doInAfterTrace(trace.getSpanRecorder(), target, args, result, throwable);
            }
        } catch (Throwable th) {
            logger.warn("AFTER. Caused:{}", th.getMessage(), th);
        } finally {
            deleteTrace(trace, target, args, result, throwable);
        }
    }

    protected abstract void doInAfterTrace(SpanRecorder recorder, Object target, Object[] args, Object result, Throwable throwable);

    protected void deleteTrace(Trace trace, Object target, Object[] args, Object result, Throwable throwable) {
        traceContext.removeTraceObject();
        trace.close();
    }
}
