/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): an object that holds its metric collector; the
 * accessor is added to the instrumented class, so both defaults throw where it was not.
 */
package com.navercorp.pinpoint.bootstrap.context.metric;

public interface MetricStatIntelligencerField {

    default MetricStatIntelligencerField getMetricStatIntelligencerField() {
        throw new UnsupportedOperationException("the metric field was not added to " + getClass().getName());
    }

    default void setMetricStatIntelligencerField(MetricStatIntelligencerField metricStatIntelligencerField) {
        throw new UnsupportedOperationException("the metric field was not added to " + getClass().getName());
    }
}
