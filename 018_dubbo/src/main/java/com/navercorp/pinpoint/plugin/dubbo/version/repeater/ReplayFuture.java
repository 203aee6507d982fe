/*
 * Replays a Dubbo future whose outcome is fixed at construction, either a stored result or a
 * stored exception. getResult rethrows the stored exception or returns the result. setCallback
 * resumes the async trace from the AsyncContext and records a span event for the callback. It then
 * hands the callback to the subclass's invokeCallback. When the block ends and the async trace
 * scope is no longer active, it closes both the trace and the context.
 */
package com.navercorp.pinpoint.plugin.dubbo.version.repeater;

import com.navercorp.pinpoint.bootstrap.context.AsyncContext;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.scope.TraceScope;
import com.navercorp.pinpoint.bootstrap.interceptor.replay.ThrowThrowable;
import com.navercorp.pinpoint.bootstrap.repeater.YitRepeater;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.common.trace.ServiceType;

public abstract class ReplayFuture<B, E extends Throwable> {
    private static final String INVOKE_CALLBACK_METHOD_NAME = "invokeCallback(ResponseCallback callback)";
    protected static final String ASYNC_TRACE_SCOPE = "##ASYNC_TRACE_SCOPE";

    private final AsyncContext asyncContext;
    protected final Object result;
    protected final Object exception;

    public ReplayFuture(final AsyncContext asyncContext, final Object result, final Object exception) {
        this.asyncContext = asyncContext;
        this.result = result;
        this.exception = exception;
    }

    /**
     * A stored exception of the requested type is rethrown as it is. Any other Throwable is
     * wrapped in a RuntimeException. A non-null value that is not a Throwable falls through, and
     * the result is returned.
     */
    protected Object getResult(Class<E> exceptionThrowType) throws E {
        if (exception != null) {
            if (exceptionThrowType.isInstance(exception)) {
                throw (E) exception;
            } else if (exception instanceof Throwable) {
                throw new RuntimeException((Throwable) exception);
            }
        }
        return result;
    }

    public void setCallback(final B callback) {
        final Trace trace = asyncContext.continueAsyncTraceObject();
        YitRepeater.checkTrace(trace);
        final SpanEventRecorder recorder = trace.traceBlockBegin();
        try {
            recorder.recordAttribute(AnnotationKey.API, INVOKE_CALLBACK_METHOD_NAME);
            recorder.recordServiceType(ServiceType.YIT_REPLAY);
            recorder.recordAttribute(AnnotationKey.YIT_REPLAY_META,
                    String.format("%s:%s", "YIT-REPLAY(DUBBO)", getInvokeCallbackMethodNameMeta()));
            recorder.recordDestinationId("YIT-REPLAY(DUBBO)");

            invokeCallback(callback);
        } catch (ThrowThrowable e) {
            recorder.recordException(e.getThrowable());
            throw e;
        } catch (Throwable t) {
            recorder.recordException(t);
            throw new RuntimeException(t);
        } finally {
            // The block is ended before any cleanup, so the trace is closed only after its span
            // event is complete.
            trace.traceBlockEnd();
            if (isAsyncTraceDestination(trace)) {
                deleteAsyncContext(trace, asyncContext);
            }
        }
    }

    private void deleteAsyncContext(final Trace trace, final AsyncContext asyncContext) {
        trace.close();
        asyncContext.close();
    }

    private boolean isAsyncTraceDestination(Trace trace) {
        if (!trace.isAsync()) {
            return false;
        }

        final TraceScope traceScope = trace.getScope(ASYNC_TRACE_SCOPE);
        // A trace with no such scope returns false and stays open. It is closed only when the
        // scope exists and is inactive.
        if (traceScope != null && !traceScope.isActive()) {
            return true;
        }
        return false;
    }

    public boolean isDone() {
        return true;
    }

    protected abstract void invokeCallback(B callback);
    protected abstract String getInvokeCallbackMethodNameMeta();
}
