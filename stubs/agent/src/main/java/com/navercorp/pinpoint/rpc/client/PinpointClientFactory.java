/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the settings of a TCP client
 * connection to a collector (used by profiler.sender.TcpDataSender).
 */
package com.navercorp.pinpoint.rpc.client;

public interface PinpointClientFactory {

    /**
     * Bounds the connect of a TcpDataSender built with this factory.
     */
    void setTimeoutMillis(long timeoutMillis);

    long getTimeoutMillis();
}
