/*
 * Counts Dubbo consumer calls per service interface and method. The base
 * MetricStatIntelligencerProcess gets names from DubboMetricUtil and a counter tagged "consumer".
 * It keeps that counter on the target through the DubboCallIntelligencerField get and set methods.
 * Targets must implement that interface and also be Dubbo Invokers, because the name helpers cast
 * them.
 */
package com.navercorp.pinpoint.plugin.dubbo.metric;

import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.metric.MetricStatIntelligencer;
import com.navercorp.pinpoint.bootstrap.context.metric.MetricStatIntelligencerProcess;
import com.navercorp.pinpoint.common.stat.MetricType;
import com.navercorp.pinpoint.common.stat.ServiceType;

public class DubboCallIntelligencerProcess extends MetricStatIntelligencerProcess<DubboCallIntelligencerField> {
    public DubboCallIntelligencerProcess(TraceContext traceContext) {
        super(traceContext);
    }

    public boolean isTargetInstanceof(Object target) {
        return target instanceof DubboCallIntelligencerField;
    }

    /**
     * The first argument must be an Invocation; with no arguments this throws
     * ArrayIndexOutOfBoundsException.
     */
    protected String getMethodName(Object[] args) {
        return DubboMetricUtil.getMethodName(args[0]);
    }

    protected String getMethodName(Object arg0) {
        return DubboMetricUtil.getMethodName(arg0);
    }

    /**
     * An invoker of com.example.FooService calling sayHello gives
     * "com.example.FooService:sayHello".
     */
    @Override
    protected String getMetricName(DubboCallIntelligencerField target, String method) {
        return DubboMetricUtil.getMetricName(target, method);
    }

    /**
     * Builds a Counter under DUBBO_CONSUMER, keyed by the interface class name only, without the
     * method.
     */
    @Override
    protected DubboCallIntelligencerField createIntelligencerField(Object target) {
        return new DubboCallIntelligencer(MetricType.Counter,
                ServiceType.DUBBO_CONSUMER, DubboMetricUtil.getClassName(target));
    }

    @Override
    protected DubboCallIntelligencerField getIntelligencerField(DubboCallIntelligencerField target) {
        return target.getDubboCallIntelligencerField();
    }

    @Override
    protected void setIntelligencerField(DubboCallIntelligencerField target, DubboCallIntelligencerField metricStatIntelligencer) {
        target.setDubboCallIntelligencerField(metricStatIntelligencer);
    }

    /**
     * Its "consumer" tag sets it apart from the "consumer_error" counter.
     */
    class DubboCallIntelligencer extends MetricStatIntelligencer implements DubboCallIntelligencerField {
        public DubboCallIntelligencer(MetricType metricType, ServiceType serviceType, String apiName) {
            super(metricType, serviceType, apiName);
            this.setTags(new String[]{"consumer"});
        }
    }
}
