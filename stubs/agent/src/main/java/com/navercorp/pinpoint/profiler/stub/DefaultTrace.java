/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): a trace in memory. traceBlockBegin opens a
 * span event below the innermost open one, traceBlockEnd closes it; close() ends the span, unbinds the trace from
 * the thread and reports a sampled trace (Agent.report) and hands its recorded calls to H2RecordExporter.
 */
package com.navercorp.pinpoint.profiler.stub;

import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.SpanRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceId;
import com.navercorp.pinpoint.bootstrap.context.scope.TraceScope;
import com.navercorp.pinpoint.bootstrap.recorder.H2RecordExporter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class DefaultTrace implements Trace {

    private static final AtomicLong IDS = new AtomicLong();

    private final DefaultTraceContext context;
    private final long id = IDS.incrementAndGet();
    private final DefaultTraceId traceId;
    private volatile boolean sampled;
    private final int asyncId;
    private final Frame span;
    private final List<Frame> events = new ArrayList<>();
    private final Deque<Frame> stack = new ArrayDeque<>();
    private final Map<String, TraceScope> scopes = new ConcurrentHashMap<>();
    private volatile boolean closed;

    DefaultTrace(DefaultTraceContext context, DefaultTraceId traceId, boolean sampled, int asyncId) {
        this.context = context;
        this.traceId = traceId;
        this.sampled = sampled;
        this.asyncId = asyncId;
        this.span = new Frame(this, 0);
    }

    DefaultTraceContext getContext() {
        return context;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public TraceId getTraceId() {
        return traceId;
    }

    @Override
    public boolean canSampled() {
        return sampled;
    }

    @Override
    public void setRealSampled(boolean sampled) {
        this.sampled = sampled;
    }

    @Override
    public boolean isAsync() {
        return asyncId != 0;
    }

    @Override
    public String getTxType() {
        return traceId.getSuggettedTXType();
    }

    @Override
    public void updateEagleEyeTraceId(String eagleEyeTraceId) {
        traceId.setEagleEyeTraceId(eagleEyeTraceId);
    }

    @Override
    public synchronized SpanEventRecorder traceBlockBegin() {
        Frame event = new Frame(this, stack.size() + 1);
        events.add(event);
        stack.push(event);
        return event;
    }

    /**
     * The stack id is ignored in this stub: the block opens under the innermost open event just as
     * traceBlockBegin() does, whereas Pinpoint's trace records the given stack id on the new span
     * event.
     */
    @Override
    public SpanEventRecorder traceBlockBegin(int stackId) {
        return traceBlockBegin();
    }

    @Override
    public SpanEventRecorder traceBlockBegin(Class<?> marker, Object key) {
        return traceBlockBegin();
    }

    @Override
    public synchronized void traceBlockEnd() {
        Frame event = stack.poll();
        if (event != null) {
            event.end();
        }
    }

    /**
     * The stack id is ignored in this stub and the innermost open event is closed, whereas
     * Pinpoint's trace compares it with the current call stack index and logs a warning when they
     * differ.
     */
    @Override
    public void traceBlockEnd(int stackId) {
        traceBlockEnd();
    }

    @Override
    public void traceBlockEnd(Class<?> marker, Object key) {
        traceBlockEnd();
    }

    @Override
    public SpanRecorder getSpanRecorder() {
        return span;
    }

    @Override
    public synchronized SpanEventRecorder currentSpanEventRecorder() {
        return stack.peek();
    }

    @Override
    public synchronized SpanEventRecorder currentRpcSpanEventRecorder() {
        for (Frame event : stack) {
            if (event.getDestinationId() != null || event.getEndPoint() != null) {
                return event;
            }
        }
        return stack.peek();
    }

    @Override
    public TraceScope getScope(String name) {
        return scopes.get(name);
    }

    @Override
    public TraceScope addScope(String name) {
        return scopes.computeIfAbsent(name, DepthScope::new);
    }

    @Override
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            while (!stack.isEmpty()) {
                stack.pop().end();
            }
            span.end();
        }
        context.unbind(this);
        if (sampled) {
            Agent.report(this);
            H2RecordExporter.spanFinished(context, span);
        }
    }

    /** the span */
    public Frame getSpan() {
        return span;
    }

    /** the span events in the order they were opened */
    public synchronized List<Frame> getSpanEvents() {
        return new ArrayList<>(events);
    }

    @Override
    public synchronized String toString() {
        return "TRACE {\"transactionId\":\"" + traceId.getTransactionId() + "\", \"spanId\":" + traceId.getSpanId()
                + ", \"parentSpanId\":" + traceId.getParentSpanId() + (asyncId != 0 ? ", \"asyncId\":" + asyncId : "")
                + ", \"span\":" + span + ", \"events\":" + events + "}";
    }

    private static final class DepthScope implements TraceScope {
        private final String name;
        private int depth;

        DepthScope(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public synchronized boolean tryEnter() {
            return depth++ == 0;
        }

        @Override
        public synchronized boolean canLeave() {
            return depth > 0;
        }

        @Override
        public synchronized void leave() {
            if (depth > 0) {
                depth--;
            }
        }

        @Override
        public synchronized boolean isActive() {
            return depth > 0;
        }
    }
}
