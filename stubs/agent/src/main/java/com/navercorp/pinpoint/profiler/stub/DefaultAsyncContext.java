/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): continues a trace in another thread as an
 * async trace with the same ids and its own async id.
 */
package com.navercorp.pinpoint.profiler.stub;

import com.navercorp.pinpoint.bootstrap.context.AsyncContext;
import com.navercorp.pinpoint.bootstrap.context.Trace;

public class DefaultAsyncContext implements AsyncContext {

    private final DefaultTraceContext context;
    private final DefaultTraceId traceId;
    private final int asyncId;

    DefaultAsyncContext(DefaultTraceContext context, com.navercorp.pinpoint.bootstrap.context.TraceId traceId, int asyncId) {
        this.context = context;
        this.traceId = (DefaultTraceId) traceId;
        this.asyncId = asyncId;
    }

    @Override
    public Trace continueAsyncTraceObject() {
        Trace current = currentAsyncTraceObject();
        if (current != null) {
            return current;
        }
        DefaultTrace trace = new DefaultTrace(context, traceId, true, asyncId);
        return context.bindTrace(trace) ? trace : null;
    }

    @Override
    public Trace currentAsyncTraceObject() {
        Trace current = context.currentRawTraceObject();
        return current != null && current.isAsync() && current.getTraceId() == traceId ? current : null;
    }

    @Override
    public void close() {
        Trace current = currentAsyncTraceObject();
        if (current != null) {
            current.close();
        }
    }
}
