/*
 * Counts errors of Dubbo consumer calls per service interface. Its hooks give the base
 * MetricStatIntelligencerProcess metric names built by DubboMetricUtil and a counter tagged
 * "consumer_error". That counter is stored on the target itself through the
 * DubboCallErrorIntelligencerField accessors. A target must implement that interface to pass
 * isTargetInstanceof, and DubboMetricUtil also casts it to Invoker.
 */
package com.navercorp.pinpoint.plugin.dubbo.metric;

import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.metric.MetricStatIntelligencer;
import com.navercorp.pinpoint.bootstrap.context.metric.MetricStatIntelligencerProcess;
import com.navercorp.pinpoint.common.stat.MetricType;
import com.navercorp.pinpoint.common.stat.ServiceType;

public class DubboCallErrorIntelligencerProcess extends MetricStatIntelligencerProcess<DubboCallErrorIntelligencerField> {
    public DubboCallErrorIntelligencerProcess(TraceContext traceContext) {
        super(traceContext);
    }

    public boolean isTargetInstanceof(Object target) {
        return target instanceof DubboCallErrorIntelligencerField;
    }

    /**
     * Reads args[0] as a Dubbo Invocation; an empty array throws ArrayIndexOutOfBoundsException.
     */
    protected String getMethodName(Object[] args) {
        return DubboMetricUtil.getMethodName(args[0]);
    }

    protected String getMethodName(Object arg0) {
        return DubboMetricUtil.getMethodName(arg0);
    }

    /**
     * Produces "interface:method", for example "com.example.FooService:sayHello" for an invoker of
     * that interface calling sayHello.
     */
    @Override
    protected String getMetricName(DubboCallErrorIntelligencerField target, String method) {
        return DubboMetricUtil.getMetricName(target, method);
    }

    /**
     * Builds a Counter under DUBBO_CONSUMER, named by the invoker's interface class name.
     */
    @Override
    protected DubboCallErrorIntelligencerField createIntelligencerField(Object target) {
        return new DubboCallErrorIntelligencer(MetricType.Counter,
                ServiceType.DUBBO_CONSUMER, DubboMetricUtil.getClassName(target));
    }

    /**
     * The holder lives on the target object, so each instrumented invoker carries its own.
     */
    @Override
    protected DubboCallErrorIntelligencerField getIntelligencerField(DubboCallErrorIntelligencerField target) {
        return target.getDubboCallErrorIntelligencerField();
    }

    @Override
    protected void setIntelligencerField(DubboCallErrorIntelligencerField target, DubboCallErrorIntelligencerField metricStatIntelligencer) {
        target.setDubboCallErrorIntelligencerField(metricStatIntelligencer);
    }

    /**
     * Only its "consumer_error" tag separates it from the call counter in
     * DubboCallIntelligencerProcess.
     */
    class DubboCallErrorIntelligencer extends MetricStatIntelligencer implements DubboCallErrorIntelligencerField {
        public DubboCallErrorIntelligencer(MetricType metricType, ServiceType serviceType, String apiName) {
            super(metricType, serviceType, apiName);
            this.setTags(new String[]{"consumer_error"});
        }
    }
}
