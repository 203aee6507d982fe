/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the real factory sizes its
 * I/O thread pools with the boss and worker counts; the stand-in's TcpDataSender uses one plain
 * socket and one reader thread per sender, so it keeps only the timeout.
 */
package com.navercorp.pinpoint.rpc.client;

public class DefaultPinpointClientFactory implements PinpointClientFactory {

    private volatile long timeoutMillis = 3000;

    public DefaultPinpointClientFactory(int bossCount, int workerCount) {
    }

    @Override
    public void setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public long getTimeoutMillis() {
        return timeoutMillis;
    }
}
