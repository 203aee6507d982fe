/*
 * Continues an async Dubbo 2.7 trace on the thread that completes a response future. The async
 * context comes from the target through AsyncContextAccessor. before continues the async trace,
 * opens a block and records the API. after records the response outcome through the
 * FutureDoReceivedTraceRecorder, then ends the block and closes the context. after looks up the
 * current async trace instead of continuing it again, so it relies on before having run on the
 * same thread.
 */
package com.navercorp.pinpoint.plugin.dubbo.apache.interceptor;

import com.navercorp.pinpoint.bootstrap.async.AsyncContextAccessor;
import com.navercorp.pinpoint.bootstrap.context.AsyncContext;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.plugin.dubbo.version.apache.ApacheDubboRecorder;
import com.navercorp.pinpoint.plugin.dubbo.version.recorder.FutureDoReceivedTraceRecorder;

/**
 * DefaultFuture.doReceived(Response) of an async Dubbo 2.7 call, on the thread that completes the future: continues
 * the caller's trace handed over by ApacheDefaultFutureInterceptor as an async trace with one block, where the
 * response's outcome is recorded and, while recording, the call with its result (ApacheFutureDoReceivedRecorder).
 */
public class ApacheFutureDoReceivedInterceptor implements AroundInterceptor {

    private final MethodDescriptor methodDescriptor;
    private final FutureDoReceivedTraceRecorder futureRecorder;

    public ApacheFutureDoReceivedInterceptor(TraceContext traceContext, MethodDescriptor methodDescriptor) {
        this.methodDescriptor = methodDescriptor;
        // The future recorder is created by the shared ApacheDubboRecorder with this trace
        // context.
        this.futureRecorder = ApacheDubboRecorder.getINSTANCE().createFutureDoReceivedRecorder(traceContext);
    }

    /**
     * A target not woven with the accessor yields null, and then before and after both return
     * without doing anything.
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
        // When the trace cannot be continued no block is opened; after checks for a current async
        // trace and returns if there is none.
        Trace trace = asyncContext.continueAsyncTraceObject();
        if (trace != null) {
            trace.traceBlockBegin().recordApi(methodDescriptor);
        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        AsyncContext asyncContext = asyncContext(target);
        if (asyncContext == null) {
            return;
        }
        Trace trace = asyncContext.currentAsyncTraceObject();
        if (trace == null) {
            return;
        }
        try {
            SpanEventRecorder recorder = trace.currentSpanEventRecorder();
            // A throwable records both the exception and the error details from args; otherwise
            // the result is read from the target and args.
            if (throwable != null) {
                recorder.recordException(throwable);
                futureRecorder.recordError(recorder, args);
            } else {
                futureRecorder.recordResult(recorder, target, args);
            }
        } finally {
            trace.traceBlockEnd();
            asyncContext.close();
        }
    }
}
