/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): records one span event (a call inside a trace).
 */
package com.navercorp.pinpoint.bootstrap.context;

public interface SpanEventRecorder extends FrameRecorder {

    void recordDestinationId(String destinationId);

    void recordNextSpanId(long nextSpanId);

    /** an AsyncContext that continues this trace in another thread, below this event */
    AsyncContext recordNextAsyncContext();

    AsyncContext recordNextAsyncContext(boolean asyncStateSupport);
}
