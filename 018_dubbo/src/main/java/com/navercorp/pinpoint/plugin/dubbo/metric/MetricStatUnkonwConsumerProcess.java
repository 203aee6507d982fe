package com.navercorp.pinpoint.plugin.dubbo.metric;

import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.metric.MetricStatIntelligencer;
import com.navercorp.pinpoint.bootstrap.context.metric.MetricStatIntelligencerProcess;
import com.navercorp.pinpoint.common.stat.MetricType;
import com.navercorp.pinpoint.common.stat.ServiceType;

/**
 * Counts Dubbo consumer calls under the tags "consumer" and "0", per service interface and method,
 * under DUBBO_CONSUMER. Names come from DubboMetricUtil. The counter is stored on the target
 * through the DubboUnkonwConsumerIntelligencerField accessors. A target must implement that
 * interface and be castable to a Dubbo Invoker.
 */
public class MetricStatUnkonwConsumerProcess extends MetricStatIntelligencerProcess<DubboUnkonwConsumerIntelligencerField> {
    public MetricStatUnkonwConsumerProcess(TraceContext traceContext) {
        super(traceContext);
    }

    public boolean isTargetInstanceof(Object target) {
        return target instanceof DubboUnkonwConsumerIntelligencerField;
    }

    /**
     * Reads args[0] as an Invocation; an empty array throws ArrayIndexOutOfBoundsException.
     */
    protected String getMethodName(Object[] args) {
        return DubboMetricUtil.getMethodName(args[0]);
    }

    protected String getMethodName(Object arg0) {
        return DubboMetricUtil.getMethodName(arg0);
    }

    /**
     * Example: an invoker of com.example.FooService calling sayHello gives
     * "com.example.FooService:sayHello".
     */
    @Override
    protected String getMetricName(DubboUnkonwConsumerIntelligencerField target, String method) {
        return DubboMetricUtil.getMetricName(target, method);
    }

    /**
     * Builds a Counter under DUBBO_CONSUMER, named by the interface class name.
     */
    @Override
    protected DubboUnkonwConsumerIntelligencerField createIntelligencerField(Object target) {
        return new DubboUnkonwConsumerIntelligencer(MetricType.Counter,
                ServiceType.DUBBO_CONSUMER, DubboMetricUtil.getClassName(target));
    }

    /**
     * The holder is kept on the target, so repeated calls on one invoker reach the same counter.
     */
    @Override
    protected DubboUnkonwConsumerIntelligencerField getIntelligencerField(DubboUnkonwConsumerIntelligencerField target) {
        return target.getDubboUnkonwConsumerIntelligencerField();
    }

    @Override
    protected void setIntelligencerField(DubboUnkonwConsumerIntelligencerField target, DubboUnkonwConsumerIntelligencerField metricStatIntelligencer) {
        target.setDubboUnkonwConsumerIntelligencerField(metricStatIntelligencer);
    }

    /**
     * The second tag "0" is what sets this counter apart from the one tagged only "consumer" in
     * DubboCallIntelligencerProcess.
     */
    class DubboUnkonwConsumerIntelligencer extends MetricStatIntelligencer implements DubboUnkonwConsumerIntelligencerField {
        public DubboUnkonwConsumerIntelligencer(MetricType metricType, ServiceType serviceType, String apiName) {
            super(metricType, serviceType, apiName);
            this.setTags(new String[]{"consumer","0"});
        }
    }

}
