/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): records Dubbo 2.7 calls per provider endpoint for the outlier
 * statistics (ServiceQuality, rpc type "7").
 */
package com.navercorp.pinpoint.bootstrap.microservice.outlier;

public class Dubbo27xMetrics {

    /** notes one call that took duration ms with result success / error / biz_err; true when it could not be noted */
    public boolean reportMetricsByEndpoint(String endpoint, long duration, String result) {
        try {
            ServiceQuality.record(endpoint, "7", null, result);
            return false;
        } catch (RuntimeException e) {
            return true;
        }
    }
}
