/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the report of a provider ejected as an outlier.
 */
package com.navercorp.pinpoint.bootstrap.microservice.outlier;

public class OutlierEvent {

    private final double qps;
    private final double errorRate;
    private final double errorRateThreshold;
    private final String consumerIp;
    private final String endpoint;
    private final double maxIsolationRate;
    private String serviceName;
    private String upStreamAppId;
    private String consumerEndpoint;
    private String regionId;
    private int upstreamAllServerCount;
    private int isolationServerCount;
    private int requestThreshold;
    private int isolationTimeMultiple;
    private long isolationTime;
    private long recoverTime;

    public OutlierEvent(double qps, double errorRate, double errorRateThreshold, String consumerIp, String endpoint,
                        double maxIsolationRate) {
        this.qps = qps;
        this.errorRate = errorRate;
        this.errorRateThreshold = errorRateThreshold;
        this.consumerIp = consumerIp;
        this.endpoint = endpoint;
        this.maxIsolationRate = maxIsolationRate;
    }

    public OutlierEvent(double qps, double errorRate, double errorRateThreshold, String consumerIp, String endpoint,
                        int isolationTimeMultiple, long isolationTime, long recoverTime, double maxIsolationRate) {
        this(qps, errorRate, errorRateThreshold, consumerIp, endpoint, maxIsolationRate);
        this.isolationTimeMultiple = isolationTimeMultiple;
        this.isolationTime = isolationTime;
        this.recoverTime = recoverTime;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setUpStreamAppId(String upStreamAppId) {
        this.upStreamAppId = upStreamAppId;
    }

    public void setConsumerEndpoint(String consumerEndpoint) {
        this.consumerEndpoint = consumerEndpoint;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public void setUpstreamAllServerCount(int upstreamAllServerCount) {
        this.upstreamAllServerCount = upstreamAllServerCount;
    }

    public void setIsolationServerCount(int isolationServerCount) {
        this.isolationServerCount = isolationServerCount;
    }

    public void setRequestThreshold(int requestThreshold) {
        this.requestThreshold = requestThreshold;
    }

    public void setIsolationTimeMultiple(int isolationTimeMultiple) {
        this.isolationTimeMultiple = isolationTimeMultiple;
    }

    public void setIsolationTime(long isolationTime) {
        this.isolationTime = isolationTime;
    }

    public void setRecoverTime(long recoverTime) {
        this.recoverTime = recoverTime;
    }

    @Override
    public String toString() {
        return "OutlierEvent{endpoint=" + endpoint + ", serviceName=" + serviceName + ", qps=" + qps + ", errorRate=" + errorRate
                + ", errorRateThreshold=" + errorRateThreshold + ", consumerIp=" + consumerIp + ", consumerEndpoint=" + consumerEndpoint
                + ", upStreamAppId=" + upStreamAppId + ", upstreamAllServerCount=" + upstreamAllServerCount
                + ", isolationServerCount=" + isolationServerCount + ", requestThreshold=" + requestThreshold
                + ", isolationTimeMultiple=" + isolationTimeMultiple + ", isolationTime=" + isolationTime
                + ", recoverTime=" + recoverTime + ", maxIsolationRate=" + maxIsolationRate + ", regionId=" + regionId + "}";
    }
}
