package com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.client;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.profiler.sender.TcpDataSender;
import com.navercorp.pinpoint.rpc.client.DefaultPinpointClientFactory;
import com.navercorp.pinpoint.rpc.client.PinpointClientFactory;
import com.navercorp.pinpoint.thrift.io.HeaderTBaseSerializerFactory;
import com.dorsavex.trace.yittrace.replay.datasource.BaseDatasource;
import com.dorsavex.trace.yittrace.replay.datasource.BaseReplayDatasourceFactory;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.io.ReplayTBaseLocator;

public class TcpReplayDatasourceFactory extends BaseReplayDatasourceFactory {

    /**
     * Uses the same ReplayTBaseLocator as the datasource's deserializer, so type headers written
     * for requests and read from replies come from one mapping.
     */
    private final HeaderTBaseSerializerFactory serializerFactory = new HeaderTBaseSerializerFactory(new ReplayTBaseLocator());


    @Override
    protected BaseDatasource createDatasource() {
        ProfilerConfig profilerConfig = replayConfig.getProfilerConfig();

        String ip = profilerConfig.readString("yittrace.replay.datasource.tcp.ip", "127.0.0.1");
        int port = profilerConfig.readInt("yittrace.replay.datasource.tcp.port", 9170);
        // 60 * 1000L gives 60000 ms. The same value sets both the client factory timeout and the
        // TcpReplayRequest timeout.
        long timeout = profilerConfig.readLong("yittrace.replay.datasource.tcp.timeout", 60 * 1000L);

        PinpointClientFactory clientFactory = new DefaultPinpointClientFactory(1, 1);
        clientFactory.setTimeoutMillis(timeout);

        TcpDataSender tcpDataSender = new TcpDataSender("Tcp-Replay-Datasource", ip, port, clientFactory, serializerFactory.createSerializer());
        TcpReplayRequest tcpReplayRequest = new TcpReplayRequest(tcpDataSender, timeout);

        return new TcpReplayDatasource(tcpReplayRequest);
    }



}
