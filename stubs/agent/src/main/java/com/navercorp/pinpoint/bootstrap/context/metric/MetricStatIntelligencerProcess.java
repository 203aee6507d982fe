/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): base of a plug-in's metric process; the subclass
 * names the metric and keeps the collector on the target through its field accessor.
 */
package com.navercorp.pinpoint.bootstrap.context.metric;

import com.navercorp.pinpoint.bootstrap.context.TraceContext;

public abstract class MetricStatIntelligencerProcess<T> {

    protected final TraceContext traceContext;

    protected MetricStatIntelligencerProcess(TraceContext traceContext) {
        this.traceContext = traceContext;
    }

    protected abstract String getMetricName(T target, String method);

    protected abstract T createIntelligencerField(Object target);

    protected abstract T getIntelligencerField(T target);

    protected abstract void setIntelligencerField(T target, T intelligencerField);
}
