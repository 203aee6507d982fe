/*
 * Continues a captured trace when an HSF runnable wrapper runs, possibly on another thread.
 * before() continues the async trace kept on the wrapper and opens a block recording run().
 * after() records any exception, ends that block and closes the async context. Both steps do
 * nothing if the wrapper has no async context.
 */
package com.navercorp.pinpoint.plugin.hsf.interceptor;

import com.navercorp.pinpoint.bootstrap.async.AsyncContextAccessor;
import com.navercorp.pinpoint.bootstrap.context.AsyncContext;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;

/**
 * Runs the wrapper's work in the trace its creator handed over (FlyzooRunnableWrapperInterceptor): an async trace
 * with one block around run(), closed when run() ends.
 */
public class FlyzooRunnableRunInterceptor implements AroundInterceptor {

    /**
     * Descriptor of run(), recorded as the API of the block opened in before().
     */
    private final MethodDescriptor methodDescriptor;

    public FlyzooRunnableRunInterceptor(MethodDescriptor methodDescriptor) {
        this.methodDescriptor = methodDescriptor;
    }

    /**
     * Returns null when the target was not woven with the accessor; a woven target may also hold
     * no context if none was stored at construction.
     */
    private static AsyncContext asyncContext(Object target) {
        return target instanceof AsyncContextAccessor ? ((AsyncContextAccessor) target)._$PINPOINT$_getAsyncContext() : null;
    }

    @Override
    public void before(Object target, Object[] args) {
        AsyncContext asyncContext = asyncContext(target);
        if (asyncContext == null) {
            return;
        }
        // Resumes the trace captured when the wrapper was created; it can be null, in which case
        // nothing is recorded.
        Trace trace = asyncContext.continueAsyncTraceObject();
        // No block is opened without a trace, and after() then finds no current async trace to
        // end.
        if (trace != null) {
            SpanEventRecorder recorder = trace.traceBlockBegin();
            recorder.recordApi(methodDescriptor);
        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        AsyncContext asyncContext = asyncContext(target);
        if (asyncContext == null) {
            return;
        }
        // Uses the trace that before() continued rather than continuing it again.
        Trace trace = asyncContext.currentAsyncTraceObject();
        if (trace != null) {
            if (throwable != null) {
                // The exception is recorded on the span event of the block opened in before().
                trace.currentSpanEventRecorder().recordException(throwable);
            }
            // The block is ended before the context is closed, so the span event is complete when
            // the async trace finishes.
            trace.traceBlockEnd();
            // Closing releases the async trace only after run() returns, whether it returned
            // normally or threw.
            asyncContext.close();
        }
    }
}
