/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): lets another thread continue a trace.
 */
package com.navercorp.pinpoint.bootstrap.context;

public interface AsyncContext {

    /** an async trace bound to the calling thread, continuing the trace this context came from */
    Trace continueAsyncTraceObject();

    Trace currentAsyncTraceObject();

    void close();
}
