/*
 * Times Dubbo provider calls per service interface and method. Unlike the other processes, it uses
 * the shared MetricStatIntelligencerField type and a plain MetricStatIntelligencer of type Timer
 * under ServiceType.DUBBO, with no tags set here. Names come from DubboMetricUtil, so targets must
 * also be Dubbo Invokers.
 */
package com.navercorp.pinpoint.plugin.dubbo.metric;

import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.metric.MetricStatIntelligencer;
import com.navercorp.pinpoint.bootstrap.context.metric.MetricStatIntelligencerField;
import com.navercorp.pinpoint.bootstrap.context.metric.MetricStatIntelligencerProcess;
import com.navercorp.pinpoint.common.stat.MetricType;
import com.navercorp.pinpoint.common.stat.ServiceType;

public class MetricStatProviderProcess extends MetricStatIntelligencerProcess<MetricStatIntelligencerField> {
    public MetricStatProviderProcess(TraceContext traceContext) {
        super(traceContext);
    }

    public boolean isTargetInstanceof(Object target) {
        return target instanceof MetricStatIntelligencerField;
    }

    /**
     * Requires at least one argument, read as an Invocation.
     */
    protected String getMethodName(Object[] args) {
        return DubboMetricUtil.getMethodName(args[0]);
    }

    protected String getMethodName(Object arg0) {
        return DubboMetricUtil.getMethodName(arg0);
    }

    /**
     * Produces "interface:method", for example "com.example.FooService:sayHello".
     */
    @Override
    protected String getMetricName(MetricStatIntelligencerField target, String method) {
        return DubboMetricUtil.getMetricName(target, method);
    }

    /**
     * Builds a Timer rather than a Counter, so it records durations, named by the interface class
     * name.
     */
    @Override
    protected MetricStatIntelligencerField createIntelligencerField(Object target) {
        return new MetricStatIntelligencer(MetricType.Timer,
                ServiceType.DUBBO, DubboMetricUtil.getClassName(target));
    }

    /**
     * Uses the holder accessors declared on the shared MetricStatIntelligencerField.
     */
    @Override
    protected MetricStatIntelligencerField getIntelligencerField(MetricStatIntelligencerField target) {
        return target.getMetricStatIntelligencerField();
    }

    @Override
    protected void setIntelligencerField(MetricStatIntelligencerField target, MetricStatIntelligencerField metricStatIntelligencer) {
        target.setMetricStatIntelligencerField(metricStatIntelligencer);
    }
}
