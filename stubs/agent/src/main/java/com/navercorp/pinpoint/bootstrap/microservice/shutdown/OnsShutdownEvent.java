/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the report of one RocketMQ (ONS) consumer shutdown.
 */
package com.navercorp.pinpoint.bootstrap.microservice.shutdown;

public class OnsShutdownEvent {

    private final long time;
    private final boolean result;
    private final String message;

    public OnsShutdownEvent(long time, boolean result, String message) {
        this.time = time;
        this.result = result;
        this.message = message;
    }

    @Override
    public String toString() {
        return "OnsShutdownEvent{time=" + time + ", result=" + result + ", message=" + message + "}";
    }
}
