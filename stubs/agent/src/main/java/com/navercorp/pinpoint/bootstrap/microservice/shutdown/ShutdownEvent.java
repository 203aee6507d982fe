/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the report of one graceful offline.
 */
package com.navercorp.pinpoint.bootstrap.microservice.shutdown;

public class ShutdownEvent {

    private final String ip;
    private final int pid;
    private final long time;
    private final boolean offlineResult;
    private final long startTime;
    private final long readOnlyEventTime;
    private final boolean readOnlyEventResult;
    private final long unregisterTime;
    private final String result;

    public ShutdownEvent(String ip, int pid, long time, boolean offlineResult, long startTime, long readOnlyEventTime,
                         boolean readOnlyEventResult, long unregisterTime, String result) {
        this.ip = ip;
        this.pid = pid;
        this.time = time;
        this.offlineResult = offlineResult;
        this.startTime = startTime;
        this.readOnlyEventTime = readOnlyEventTime;
        this.readOnlyEventResult = readOnlyEventResult;
        this.unregisterTime = unregisterTime;
        this.result = result;
    }

    @Override
    public String toString() {
        return "ShutdownEvent{ip=" + ip + ", pid=" + pid + ", time=" + time + ", offlineResult=" + offlineResult
                + ", startTime=" + startTime + ", readOnlyEventTime=" + readOnlyEventTime + ", readOnlyEventResult="
                + readOnlyEventResult + ", unregisterTime=" + unregisterTime + ", result=" + result + "}";
    }
}
