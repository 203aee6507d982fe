/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the outlier-ejection settings of an rpc type ("7" Dubbo,
 * "25" Spring Cloud). The real agent has them pushed; here each getter reads profiler.micro.service.outlier.<rpcType>.<name>
 * on every call: enable (false), isolation.time (ms, 30000), time.window (s, 10), count.biz.error (false),
 * request.threshold (calls per second, 1), error.rate.threshold (0.5), max.isolation.rate (0.2),
 * max.isolation.time.multiple (5).
 */
package com.navercorp.pinpoint.bootstrap.microservice.outlier;

import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceSettings;

public class OutlierConfig {

    private final String prefix;

    private OutlierConfig(String rpcType) {
        this.prefix = "profiler.micro.service.outlier." + rpcType + ".";
    }

    public static OutlierConfig newInstance(String rpcType) {
        return new OutlierConfig(rpcType);
    }

    public boolean isOutlierEnabled() {
        return MicroServiceSettings.getBoolean(prefix + "enable", false);
    }

    public long getIsolationTime() {
        return MicroServiceSettings.getLong(prefix + "isolation.time", 30000L);
    }

    public int getTimeWindowInSeconds() {
        return Math.max(1, MicroServiceSettings.getInt(prefix + "time.window", 10));
    }

    public boolean isShouldCountBizError() {
        return MicroServiceSettings.getBoolean(prefix + "count.biz.error", false);
    }

    public int getRequestThreshold() {
        return MicroServiceSettings.getInt(prefix + "request.threshold", 1);
    }

    public double getErrorRateThreshold() {
        return MicroServiceSettings.getDouble(prefix + "error.rate.threshold", 0.5d);
    }

    public double getMaxIsolationRate() {
        return MicroServiceSettings.getDouble(prefix + "max.isolation.rate", 0.2d);
    }

    public int getMaxIsolationTimeMultiple() {
        return MicroServiceSettings.getInt(prefix + "max.isolation.time.multiple", 5);
    }
}
