/*
 * Creates the TCP replay datasource from replay configuration: setConfig must run first, then
 * create checks whether TCP replay is enabled and reads address, port, timeout and the real-time
 * range limit from the profiler config. It wires a Pinpoint client factory, a TcpDataSender and a
 * TcpReplayRequest into a new TcpReplayDatasource, and returns null when the source is disabled.
 */
package com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.client;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.config.ReplayConfig;
import com.navercorp.pinpoint.profiler.sender.TcpDataSender;
import com.navercorp.pinpoint.rpc.client.DefaultPinpointClientFactory;
import com.navercorp.pinpoint.rpc.client.PinpointClientFactory;
import com.navercorp.pinpoint.thrift.io.HeaderTBaseSerializerFactory;
import com.dorsavex.trace.yittrace.replay.datasource.BaseDatasource;
import com.dorsavex.trace.yittrace.replay.datasource.BaseDatasourceFactory;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.config.TcpReplayConfigConstants;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.io.ReplayTBaseLocator;

public class TcpReplayDatasourceFactory implements BaseDatasourceFactory {

    /**
     * Serializer factory built on a ReplayTBaseLocator, the same locator type the datasource uses
     * to decode replies.
     */
    private final HeaderTBaseSerializerFactory serializerFactory = new HeaderTBaseSerializerFactory(new ReplayTBaseLocator());


    private ReplayConfig replayConfig;
    private String applicationName;

    @Override
    public void setConfig(ReplayConfig config, String applicationName) {
        this.replayConfig = config;
        this.applicationName = applicationName;
    }

    /**
     * True only when the TCP enable flag is set and local-only replay is off; for example, flag
     * true with local-only true gives false.
     */
    private boolean enable() {
        ProfilerConfig profilerConfig = this.replayConfig.getProfilerConfig();
        boolean enable = profilerConfig.readBoolean(TcpReplayConfigConstants.ENABLE, TcpReplayConfigConstants.DEFAULT_ENABLE);
        return !profilerConfig.isProfilerReplayLocalOnlyEnable() && enable;
    }


    @Override
    public BaseDatasource create() {
        ProfilerConfig profilerConfig = this.replayConfig.getProfilerConfig();
        // Null tells the caller that no TCP datasource is available.
        if(!enable()){
            return null;
        }

        String ip = profilerConfig.readString(TcpReplayConfigConstants.TCP_IP, TcpReplayConfigConstants.DEFAULT_TCP_IP);
        // Placeholders in the address are resolved from other profiler config keys, and unresolved
        // keys fall back to the default IP.
        ip = TcpReplayConfigConstants.PROPERTY_PLACEHOLDER_HELPER.replacePlaceholders(ip, placeholderName -> profilerConfig.readString(placeholderName, TcpReplayConfigConstants.DEFAULT_TCP_IP));
        int port = profilerConfig.readInt(TcpReplayConfigConstants.TCP_PORT, TcpReplayConfigConstants.DEFAULT_TCP_PORT);
        long timeout = profilerConfig.readLong(TcpReplayConfigConstants.TCP_TIMEOUT, TcpReplayConfigConstants.DEFAULT_TCP_TIMEOUT);
        int realTimeMaxRange = profilerConfig.readInt(TcpReplayConfigConstants.REAL_TIME_MAX_RANGE, TcpReplayConfigConstants.DEFAULT_REAL_TIME_MAX_RANGE);

        PinpointClientFactory clientFactory = new DefaultPinpointClientFactory(TcpReplayConfigConstants.BOSS_COUNT, TcpReplayConfigConstants.WORKER_COUNT);

        // The same timeout also goes to TcpReplayRequest below.
        clientFactory.setTimeoutMillis(timeout);

        // Each create call builds a new client factory and sender.
        TcpDataSender tcpDataSender = new TcpDataSender(TcpReplayConfigConstants.TCP_DATA_SENDER_THREAD_NAME, ip, port, clientFactory, serializerFactory.createSerializer());
        TcpReplayRequest tcpReplayRequest = new TcpReplayRequest(tcpDataSender, timeout);
        return new TcpReplayDatasource(tcpReplayRequest, realTimeMaxRange);
    }

}
