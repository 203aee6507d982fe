/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the metric kept for one API: its kind, the service
 * side it is kept for, and its tags.
 */
package com.navercorp.pinpoint.bootstrap.context.metric;

import com.navercorp.pinpoint.common.stat.MetricType;
import com.navercorp.pinpoint.common.stat.ServiceType;

import java.util.Arrays;

public class MetricStatIntelligencer implements MetricStatIntelligencerField {

    private final MetricType metricType;
    private final ServiceType serviceType;
    private final String apiName;
    private String[] tags = new String[0];

    public MetricStatIntelligencer(MetricType metricType, ServiceType serviceType, String apiName) {
        this.metricType = metricType;
        this.serviceType = serviceType;
        this.apiName = apiName;
    }

    public void setTags(String[] tags) {
        this.tags = tags == null ? new String[0] : tags.clone();
    }

    @Override
    public String toString() {
        return metricType + " " + serviceType + " " + apiName + " " + Arrays.toString(tags);
    }
}
