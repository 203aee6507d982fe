/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the report of a lossless online step (warm-up start / end) of this node.
 */
package com.navercorp.pinpoint.bootstrap.microservice.lossless;

public class LosslessOnlineEvent {

    private final String ip;
    private final int pid;
    private final long time = System.currentTimeMillis();

    public LosslessOnlineEvent(String ip, int pid) {
        this.ip = ip;
        this.pid = pid;
    }

    @Override
    public String toString() {
        return "LosslessOnlineEvent{ip=" + ip + ", pid=" + pid + ", time=" + time + "}";
    }
}
