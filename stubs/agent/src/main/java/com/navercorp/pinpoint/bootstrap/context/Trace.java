/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): a trace in progress: its span and a stack of span events.
 */
package com.navercorp.pinpoint.bootstrap.context;

import com.navercorp.pinpoint.bootstrap.context.scope.TraceScope;

public interface Trace {

    long getId();

    TraceId getTraceId();

    boolean canSampled();

    void setRealSampled(boolean sampled);

    boolean isAsync();

    String getTxType();

    void updateEagleEyeTraceId(String eagleEyeTraceId);

    /** opens a span event below the current one */
    SpanEventRecorder traceBlockBegin();

    SpanEventRecorder traceBlockBegin(int stackId);

    SpanEventRecorder traceBlockBegin(Class<?> marker, Object key);

    /** closes the current span event */
    void traceBlockEnd();

    void traceBlockEnd(int stackId);

    void traceBlockEnd(Class<?> marker, Object key);

    SpanRecorder getSpanRecorder();

    /** the open span event, or null when none is open */
    SpanEventRecorder currentSpanEventRecorder();

    /** the innermost open span event that calls out (has a destination or end point), else the current one */
    SpanEventRecorder currentRpcSpanEventRecorder();

    TraceScope getScope(String name);

    TraceScope addScope(String name);

    /** ends the span; a sampled trace is then reported */
    void close();
}
