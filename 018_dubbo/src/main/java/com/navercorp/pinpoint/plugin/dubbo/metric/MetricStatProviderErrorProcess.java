/*
 * Counts Dubbo provider-side errors per service interface and method. Names come from
 * DubboMetricUtil, and the counter is tagged "provider_error" under ServiceType.DUBBO rather than
 * DUBBO_CONSUMER. The counter is kept on the target through the
 * DubboProviderErrorIntelligencerField accessors. A target must implement that interface and be a
 * Dubbo Invoker, since the name helpers cast it.
 */
package com.navercorp.pinpoint.plugin.dubbo.metric;

import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.metric.MetricStatIntelligencer;
import com.navercorp.pinpoint.bootstrap.context.metric.MetricStatIntelligencerProcess;
import com.navercorp.pinpoint.common.stat.MetricType;
import com.navercorp.pinpoint.common.stat.ServiceType;

public class MetricStatProviderErrorProcess extends MetricStatIntelligencerProcess<DubboProviderErrorIntelligencerField> {
    public MetricStatProviderErrorProcess(TraceContext traceContext) {
        super(traceContext);
    }

    public boolean isTargetInstanceof(Object target) {
        return target instanceof DubboProviderErrorIntelligencerField;
    }

    /**
     * Takes args[0] as the Invocation; an empty array throws ArrayIndexOutOfBoundsException.
     */
    protected String getMethodName(Object[] args) {
        return DubboMetricUtil.getMethodName(args[0]);
    }

    protected String getMethodName(Object arg0) {
        return DubboMetricUtil.getMethodName(arg0);
    }

    /**
     * Gives "interface:method", for example "com.example.FooService:sayHello".
     */
    @Override
    protected String getMetricName(DubboProviderErrorIntelligencerField target, String method) {
        return DubboMetricUtil.getMetricName(target, method);
    }

    /**
     * Builds a Counter under DUBBO, named by the invoker's interface class name.
     */
    @Override
    protected DubboProviderErrorIntelligencerField createIntelligencerField(Object target) {
        return new DubboProviderErrorIntelligencer(MetricType.Counter,
                ServiceType.DUBBO, DubboMetricUtil.getClassName(target));
    }

    /**
     * Each target carries its own holder through the interface accessors.
     */
    @Override
    protected DubboProviderErrorIntelligencerField getIntelligencerField(DubboProviderErrorIntelligencerField target) {
        return target.getDubboProviderErrorIntelligencerField();
    }

    @Override
    protected void setIntelligencerField(DubboProviderErrorIntelligencerField target, DubboProviderErrorIntelligencerField metricStatIntelligencer) {
        target.setDubboProviderErrorIntelligencerField(metricStatIntelligencer);
    }

    /**
     * The "provider_error" tag set in the constructor is the only difference from a plain
     * MetricStatIntelligencer.
     */
    class DubboProviderErrorIntelligencer extends MetricStatIntelligencer implements DubboProviderErrorIntelligencerField {
        public DubboProviderErrorIntelligencer(MetricType metricType, ServiceType serviceType, String apiName) {
            super(metricType, serviceType, apiName);
            this.setTags(new String[]{"provider_error"});
        }
    }
}
