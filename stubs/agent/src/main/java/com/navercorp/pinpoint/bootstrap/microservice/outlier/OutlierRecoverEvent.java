/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the report of an ejected provider taken back.
 */
package com.navercorp.pinpoint.bootstrap.microservice.outlier;

public class OutlierRecoverEvent {

    private final String serviceName;
    private final String consumerIp;
    private final String endpoint;
    private final long isolationTime;
    private final long recoverTime;
    private final long configIsolationTime;
    private final String regionId;

    public OutlierRecoverEvent(String serviceName, String consumerIp, String endpoint, long isolationTime, long recoverTime,
                               long configIsolationTime, String regionId) {
        this.serviceName = serviceName;
        this.consumerIp = consumerIp;
        this.endpoint = endpoint;
        this.isolationTime = isolationTime;
        this.recoverTime = recoverTime;
        this.configIsolationTime = configIsolationTime;
        this.regionId = regionId;
    }

    @Override
    public String toString() {
        return "OutlierRecoverEvent{serviceName=" + serviceName + ", consumerIp=" + consumerIp + ", endpoint=" + endpoint
                + ", isolationTime=" + isolationTime + ", recoverTime=" + recoverTime + ", configIsolationTime="
                + configIsolationTime + ", regionId=" + regionId + "}";
    }
}
