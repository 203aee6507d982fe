/*
 * Acts as a Dubbo ResponseFuture whose outcome is already known. The constructor fixes a result
 * and an optional exception. The get methods return or throw them at once, and setCallback runs
 * the callback synchronously inside a traced block continued from the given AsyncContext. When
 * that block ends on the async trace's destination, the trace and the context are closed, so
 * setCallback should be the last use of the context.
 */
package com.navercorp.pinpoint.plugin.dubbo.manager;

import com.alibaba.dubbo.remoting.RemotingException;
import com.alibaba.dubbo.remoting.exchange.ResponseCallback;
import com.alibaba.dubbo.remoting.exchange.ResponseFuture;
import com.navercorp.pinpoint.bootstrap.context.AsyncContext;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.scope.TraceScope;
import com.navercorp.pinpoint.bootstrap.interceptor.replay.ThrowThrowable;
import com.navercorp.pinpoint.bootstrap.repeater.YitRepeater;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.common.trace.ServiceType;

public class ReplayFuture implements ResponseFuture {
    /**
     * The format in setCallback adds a prefix, giving the meta value
     * "YIT-REPLAY(DUBBO):com.navercorp.pinpoint.plugin.dubbo.manager.ReplayFuture:invokeCallback".
     */
    private static final String INVOKE_CALLBACK_METHOD_NAME_META = ReplayFuture.class.getName() + ":invokeCallback";
    private static final String INVOKE_CALLBACK_METHOD_NAME = "invokeCallback(ResponseCallback callback)";

    // trace
    protected static final String ASYNC_TRACE_SCOPE = "##ASYNC_TRACE_SCOPE";
    private final AsyncContext asyncContext;

    private final Object result;
    /**
     * Held as Object. Only a RemotingException or another Throwable changes behaviour; any other
     * non-null value is ignored, and result is returned or delivered.
     */
    private final Object exception;

    public ReplayFuture(AsyncContext asyncContext, Object result, Object exception) {
        this.asyncContext = asyncContext;
        this.result = result;
        this.exception = exception;
    }

    /**
     * A RemotingException is rethrown as is and any other Throwable is wrapped in a
     * RuntimeException; otherwise result is returned, possibly null.
     */
    private Object getResult() throws RemotingException {
        if (exception != null) {
            if (exception instanceof RemotingException)
                throw (RemotingException) exception;
            if (exception instanceof Throwable)
                throw new RuntimeException((Throwable) exception);
        }
        return result;
    }

    @Override
    public Object get() throws RemotingException {
        return this.getResult();
    }

    /**
     * The timeout is ignored because the outcome is already available.
     */
    @Override
    public Object get(int timeoutInMillis) throws RemotingException {
        return this.getResult();
    }

    @Override
    public void setCallback(ResponseCallback callback) {

        Trace trace = asyncContext.continueAsyncTraceObject();
        YitRepeater.checkTrace(trace);

        // The finally block always pairs traceBlockEnd with this begin, even when the callback
        // throws.
        final SpanEventRecorder recorder = trace.traceBlockBegin();
        try {
            recorder.recordAttribute(AnnotationKey.API, INVOKE_CALLBACK_METHOD_NAME);
            recorder.recordServiceType(ServiceType.YIT_REPLAY);
            recorder.recordAttribute(AnnotationKey.YIT_REPLAY_META,
                    String.format("%s:%s", "YIT-REPLAY(DUBBO)", INVOKE_CALLBACK_METHOD_NAME_META));
            recorder.recordDestinationId("YIT-REPLAY(DUBBO)");
            invokeCallback(callback);
        } catch (ThrowThrowable t) {
            recorder.recordException(t.getThrowable());
            throw t;
        } catch (Throwable t) {
            recorder.recordException(t);
            throw new RuntimeException(t);
        } finally {
            trace.traceBlockEnd();
            // Closes only when the trace is async and its ASYNC_TRACE_SCOPE scope exists but is no
            // longer active; a missing scope leaves both the trace and the context open.
            if (isAsyncTraceDestination(trace)) {
                deleteAsyncContext(trace, asyncContext);
            }
        }
    }

    private void invokeCallback(ResponseCallback callback) {
        // caught is chosen only when exception is a Throwable; in every other case done receives
        // result.
        if (exception != null && exception instanceof Throwable) {
            callback.caught((Throwable) exception);
            return;
        }
        callback.done(result);
    }

    private void deleteAsyncContext(final Trace trace, final AsyncContext asyncContext) {
        trace.close();
        asyncContext.close();
    }

    private boolean isAsyncTraceDestination(Trace trace) {
        if (trace.isAsync() == false) {
            return false;
        }
        final TraceScope scope = trace.getScope(ASYNC_TRACE_SCOPE);
        if (scope != null && !scope.isActive()) {
            return true;
        }
        return false;
    }

    /**
     * Always true, since nothing is ever pending.
     */
    @Override
    public boolean isDone() {
        return true;
    }
}
