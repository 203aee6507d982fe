package com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.client;

import com.navercorp.pinpoint.profiler.sender.TcpDataSender;

import java.util.concurrent.TimeUnit;

import org.apache.thrift.TBase;

/**
 * One request to the replay server and the wait for its answer, at most timeoutMillis.
 */
public class TcpReplayRequest {

    private final TcpDataSender tcpDataSender;
    private final long timeoutMillis;

    public TcpReplayRequest(TcpDataSender tcpDataSender, long timeoutMillis) {
        this.tcpDataSender = tcpDataSender;
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * The answer's bytes, as HeaderTBaseSerializer wrote them.
     */
    public byte[] request(TBase<?, ?> request) throws Exception {
        return tcpDataSender.request(request).get(timeoutMillis, TimeUnit.MILLISECONDS);
    }
}
