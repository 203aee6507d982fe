/*
 * Records what a DefaultFuture received onto a span event. recordError looks only at a Response
 * argument: OK status means checking the payload Result for a service exception, and any other
 * status marks a plain error. recordResult reads an already finished future, records any
 * exception, and passes the result or failure to the shared Apache DubboRecorder. That hand-off
 * happens only when YitRecorder reports the trace is recording.
 */
package com.navercorp.pinpoint.plugin.dubbo.version.apache;

import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.recorder.YitRecorder;
import com.navercorp.pinpoint.plugin.dubbo.model.RecordMetaFeild;
import com.navercorp.pinpoint.plugin.dubbo.version.PackagePrefix;
import com.navercorp.pinpoint.plugin.dubbo.version.PackageUtils;
import com.navercorp.pinpoint.plugin.dubbo.version.recorder.DubboRecorder;
import com.navercorp.pinpoint.plugin.dubbo.version.recorder.FutureDoReceivedTraceRecorder;

import java.util.concurrent.TimeUnit;

import org.apache.dubbo.remoting.exchange.Response;
import org.apache.dubbo.remoting.exchange.support.DefaultFuture;

/**
 * incubator-dubbo
 */
public class ApacheFutureDoReceivedRecorder implements FutureDoReceivedTraceRecorder {

    /**
     * Looked up once at class load by the Apache package prefix and shared by all instances.
     */
    private static final DubboRecorder DUBBO_RECORDER = PackageUtils.findDubboRecorder(PackagePrefix.APACHE_PACKAGE_PREFIX);
    private final TraceContext traceContext;

    public ApacheFutureDoReceivedRecorder(TraceContext traceContext) {
        this.traceContext = traceContext;
    }

    @Override
    public void recordError(SpanEventRecorder recorder, Object[] args) {
        Response res = getResponse(args);
        if (res == null) {
            return;
        }
        // An OK status can still carry a service exception inside the Result payload.
        if (res.getStatus() == Response.OK) {
            Object result = res.getResult();
            recordResultError(recorder, result);
            return;
        }
        // Any non-OK status is marked as an error with no throwable attached.
        recorder.recordError();
    }

    @Override
    public void recordResult(SpanEventRecorder recorder, Object target, Object[] args) {
        if (!(target instanceof DefaultFuture) || !hasResponse(args)) {
            return;
        }
        DefaultFuture future = (DefaultFuture) target;
        // Returning when the future is not done means the get below never blocks on a pending
        // call.
        if (!future.isDone()) {
            return;
        }
        try {
            // The future is already done, so this returns at once or throws the future's failure;
            // the 1 ms timeout only bounds the call.
            Object result = future.get(1, TimeUnit.MILLISECONDS);
            recordResultError(recorder, result);
            yittraceRecord(traceContext.currentTraceObject(), target, result,  null);
        } catch (Throwable throwable) {
            // A failure from get is handed on with a null result and also recorded on the span.
            yittraceRecord(traceContext.currentTraceObject(), target, null, throwable);
            recorder.recordException(throwable);
        }
    }

    private boolean hasResponse(Object[] args) {
        // Null-safe: null, empty or non-Response arguments all give false.
        return args != null && args.length > 0 && args[0] instanceof Response;
    }

    private Response getResponse(Object[] args) {
        if (hasResponse(args)) {
            return (Response) args[0];
        }
        return null;
    }

    private void recordResultError(SpanEventRecorder recorder, Object result) {
        Throwable throwable = ApacheDubboClassService.getINSTANCE().getException(result);
        if (throwable != null) {
            recorder.recordException(throwable);
        }
    }

    public void yittraceRecord(Trace trace, Object target, Object result,  Throwable throwable) {
        if (!YitRecorder.recording(traceContext ,trace)) {
            return;
        }
        // Targets that do not implement RecordMetaFeild are ignored.
        if (target instanceof RecordMetaFeild) {
            DUBBO_RECORDER.recordDubboFutureDoReceived(traceContext.currentTraceObject(),
                    (RecordMetaFeild) target, result, throwable);
            return;
        }
    }
}
