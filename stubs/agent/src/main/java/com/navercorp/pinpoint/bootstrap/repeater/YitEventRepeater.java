/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): one replayed call: it opens a YIT_REPLAY span
 * event on the current trace, lets the ReplayService answer from recorded data and ends the event.
 * Without a sampled trace the original method runs.
 */
package com.navercorp.pinpoint.bootstrap.repeater;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayCallContext;
import com.navercorp.pinpoint.bootstrap.interceptor.replay.ThrowThrowable;
import com.navercorp.pinpoint.bootstrap.recorder.ResultRecorder;
import com.navercorp.pinpoint.common.trace.ServiceType;

public class YitEventRepeater {

    private final Builder builder;
    private final Object target;
    private final String returnType;
    private final Object[] args;
    private Trace trace;
    private SpanEventRecorder recorder;

    private YitEventRepeater(Builder builder, Object target, String returnType, Object[] args) {
        this.builder = builder;
        this.target = target;
        this.returnType = returnType;
        this.args = args;
    }

    public static Builder newBuilder(TraceContext traceContext, MethodDescriptor descriptor, ReplayService replayService, String name) {
        return new Builder(traceContext, descriptor, replayService, name);
    }

    public Object replay() {
        final Trace currentTrace = builder.traceContext.currentTraceObject();
        if (currentTrace == null) {
            return YitRepeater.getNotReplayResult();
        }
        this.trace = currentTrace;
        this.recorder = currentTrace.traceBlockBegin();
        try {
            recorder.recordServiceType(ServiceType.YIT_REPLAY);
            recorder.recordApi(builder.descriptor);
            recorder.recordDestinationId(builder.name);
            return builder.replayService.replay(this);
        } catch (ThrowThrowable e) {
            recorder.recordException(e.getThrowable());
            throw e;
        } catch (RuntimeException | Error e) {
            recorder.recordException(e);
            throw e;
        } catch (Throwable t) {
            recorder.recordException(t);
            throw new ThrowThrowable(t);
        } finally {
            currentTrace.traceBlockEnd();
        }
    }

    public Object getTarget() {
        return target;
    }

    public String getReturnType() {
        return returnType;
    }

    public Object[] getArgs() {
        return args;
    }

    public Trace getTrace() {
        return trace;
    }

    public SpanEventRecorder getRecorder() {
        return recorder;
    }

    /** the call context of the replayed request; one is made and bound to the span when it has none */
    public ReplayCallContext getReplayCallContext() {
        ReplayCallContext replayCallContext = YitRepeater.getReplayCallContext(trace);
        if (replayCallContext == null) {
            replayCallContext = builder.traceContext.getReplayContext().newReplayCallContext();
            ResultRecorder.of(trace.getSpanRecorder()).setReplayCallContext(replayCallContext);
        }
        return replayCallContext;
    }

    public static class Builder {
        private final TraceContext traceContext;
        private final MethodDescriptor descriptor;
        private final ReplayService replayService;
        private final String name;

        private Builder(TraceContext traceContext, MethodDescriptor descriptor, ReplayService replayService, String name) {
            this.traceContext = traceContext;
            this.descriptor = descriptor;
            this.replayService = replayService;
            this.name = name;
        }

        public YitEventRepeater build(Object target, String returnType, Object[] args) {
            return new YitEventRepeater(this, target, returnType, args);
        }
    }
}
