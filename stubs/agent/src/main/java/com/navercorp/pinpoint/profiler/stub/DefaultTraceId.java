/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the ids of a span. A root span has parent
 * span id -1; getNextTraceId() gives a callee the same transaction id, this span as parent and a new span id.
 */
package com.navercorp.pinpoint.profiler.stub;

import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.TraceId;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

public class DefaultTraceId implements TraceId {

    public static final long NULL_SPAN_ID = -1L;

    private final String transactionId;
    private final long parentSpanId;
    private final long spanId;
    private final short flags;
    private final String txType;
    private final Map<String, String> baggage = new LinkedHashMap<>();
    private final Deque<SpanEventRecorder> otStack = new ArrayDeque<>();
    private volatile String eagleEyeTraceId;

    public DefaultTraceId(String transactionId, long parentSpanId, long spanId, short flags, String txType) {
        this.transactionId = transactionId;
        this.parentSpanId = parentSpanId;
        this.spanId = spanId;
        this.flags = flags;
        this.txType = txType;
        this.eagleEyeTraceId = transactionId;
    }

    static long newSpanId() {
        return ThreadLocalRandom.current().nextLong(0, Long.MAX_VALUE);
    }

    @Override
    public TraceId getNextTraceId() {
        // The callee's span id is drawn with no check that it differs from this span's id or its
        // parent's id, whereas Pinpoint draws again on such a clash.
        DefaultTraceId next = new DefaultTraceId(transactionId, spanId, newSpanId(), flags, txType);
        next.baggage.putAll(baggage);
        next.eagleEyeTraceId = eagleEyeTraceId;
        return next;
    }

    @Override
    public String getTransactionId() {
        return transactionId;
    }

    @Override
    public long getSpanId() {
        return spanId;
    }

    @Override
    public long getParentSpanId() {
        return parentSpanId;
    }

    @Override
    public short getFlags() {
        return flags;
    }

    @Override
    public boolean isRoot() {
        return parentSpanId == NULL_SPAN_ID;
    }

    @Override
    public String getEagleEyeTraceId() {
        return eagleEyeTraceId;
    }

    void setEagleEyeTraceId(String eagleEyeTraceId) {
        this.eagleEyeTraceId = eagleEyeTraceId;
    }

    @Override
    public String getSuggettedTXType() {
        return txType;
    }

    @Override
    public Map<String, String> baggageItems() {
        return baggage;
    }

    @Override
    public void putBaggageItem(String key, String value) {
        baggage.put(key, value);
    }

    @Override
    public TraceId withBaggage(Map<String, String> items) {
        if (items != null) {
            baggage.putAll(items);
        }
        return this;
    }

    @Override
    public void putOtStack(SpanEventRecorder recorder) {
        otStack.push(recorder);
    }

    @Override
    public SpanEventRecorder popOtStack() {
        return otStack.poll();
    }

    @Override
    public void addPeekOtStackTag(String key, String value) {
        SpanEventRecorder top = otStack.peek();
        if (top != null) {
            top.addTag(key, value);
        }
    }

    @Override
    public String toString() {
        return transactionId + "/" + parentSpanId + "/" + spanId;
    }
}
