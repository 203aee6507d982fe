/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the ids of a span: transaction id, span id, parent span id,
 * flags, baggage; getNextTraceId() gives the ids a callee continues with.
 */
package com.navercorp.pinpoint.bootstrap.context;

import java.util.Map;

public interface TraceId {

    TraceId getNextTraceId();

    String getTransactionId();

    long getSpanId();

    long getParentSpanId();

    short getFlags();

    boolean isRoot();

    String getEagleEyeTraceId();

    String getSuggettedTXType();

    Map<String, String> baggageItems();

    void putBaggageItem(String key, String value);

    TraceId withBaggage(Map<String, String> baggage);

    void putOtStack(SpanEventRecorder recorder);

    SpanEventRecorder popOtStack();

    /** adds a tag to the span event on top of the stack that putOtStack fills */
    void addPeekOtStackTag(String key, String value);
}
