/*
 * Builds the TCP-backed task and command reporters and owns the one connection they share.
 * setConfig must run first: it stores the config and the agent and reads the report flag. Every
 * later call goes through enable(), which also turns reporting off in local-only replay mode. The
 * first reporter created opens the connection lazily under a lock, sends this agent's description
 * as the first message, and then publishes the sender for all later reporters.
 */
package com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.reporter;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.config.ReplayConfig;
import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandStatReporter;
import com.navercorp.pinpoint.bootstrap.context.replay.report.TaskResultReporter;
import com.navercorp.pinpoint.bootstrap.util.spring.PropertyPlaceholderHelper;
import com.navercorp.pinpoint.profiler.sender.TcpDataSender;
import com.navercorp.pinpoint.rpc.client.DefaultPinpointClientFactory;
import com.navercorp.pinpoint.rpc.client.PinpointClientFactory;
import com.navercorp.pinpoint.thrift.io.HeaderTBaseSerializerFactory;
import com.navercorp.pinpoint.yittrace.modle.AgentInfo;
import com.navercorp.pinpoint.yittrace.task.reporter.ReplayReporterFactory;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.config.TcpReplayConfigConstants;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TReplayAgentInfo;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.io.ReplayTBaseLocator;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.io.TReplayBinaryWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpReplayResultReporterFactory  implements ReplayReporterFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(TcpReplayResultReporterFactory.class.getName());

    /**
     * The locator lets the header serializer map this package's thrift report types; each created
     * sender gets its own serializer from this factory.
     */
    private final HeaderTBaseSerializerFactory serializerFactory = new HeaderTBaseSerializerFactory(new ReplayTBaseLocator());

    /**
     * Volatile so that the unlocked fast-path read in getOrCreateTcpDataSender sees a fully
     * published sender.
     */
    private volatile TcpDataSender tcpDataSender;

    protected ReplayConfig replayConfig;

    private AgentInfo agentInfo;

    /**
     * Stays false until setConfig reads the report flag, which itself defaults to off.
     */
    private boolean enable = false;


    @Override
    public void setConfig(ReplayConfig config, AgentInfo agentInfo) {
        this.replayConfig = config;
        this.agentInfo = agentInfo;
        // 是否开启->默认关闭
        ProfilerConfig profilerConfig = this.replayConfig.getProfilerConfig();
        this.enable = profilerConfig.readBoolean(TcpReplayConfigConstants.REPORT_TCP_ENABLE, TcpReplayConfigConstants.DEFAULT_REPORT_TCP_ENABLE);
    }
    // 是否开启,
    private boolean enable(){
        ProfilerConfig profilerConfig = this.replayConfig.getProfilerConfig();
        // Checked on every call, so local-only mode overrides the flag: the flag set to true with
        // local-only on still yields false.
        if (profilerConfig.isProfilerReplayLocalOnlyEnable()){
            // 仅开启本地后, 屏蔽上报
            return false;
        }
        return enable;
    }

    @Override
    public TaskResultReporter createTaskReplayReporter() {
        if (enable()) {
            return new TcpReplayResultReporter(getOrCreateTcpDataSender(),agentInfo);
        }
        // When reporting is disabled the result is null rather than a no-op reporter, so callers
        // must handle null.
        return null;
    }

    @Override
    public CommandStatReporter createCommandStatReporter() {
        if (enable()) {
            return new TcpCommandStatReporter(getOrCreateTcpDataSender(),agentInfo);
        }
        return null;
    }

    private TcpDataSender getOrCreateTcpDataSender(){
        if (!enable()){
            return null;
        }
        if(tcpDataSender != null){
            return tcpDataSender;
        }
        // Locks on the class, so first calls are serialized across all factory instances; the
        // second check stops a thread that waited here from opening a second connection.
        synchronized (TcpReplayResultReporterFactory.class){
            if(tcpDataSender != null){
                return tcpDataSender;
            }
            TcpDataSender sender = createTcpDataSender();
            // The agent description is sent before the field is assigned, so no reporter can send
            // through this sender ahead of it.
            sender.send(buildAgentInfo());
            tcpDataSender = sender;
        }
        return tcpDataSender;
    }

    private TReplayAgentInfo buildAgentInfo(){
        return new TReplayAgentInfo(new TReplayBinaryWriter(this.agentInfo));
    }

    protected TcpDataSender createTcpDataSender() {
        ProfilerConfig profilerConfig = this.replayConfig.getProfilerConfig();

        String ip = profilerConfig.readString(TcpReplayConfigConstants.REPORT_TCP_IP, TcpReplayConfigConstants.DEFAULT_TCP_IP);
        // 解析占位符
        ip = TcpReplayConfigConstants.PROPERTY_PLACEHOLDER_HELPER.replacePlaceholders(ip, new PropertyPlaceholderHelper.PlaceholderResolver() {
            @Override
            public String resolvePlaceholder(String placeholderName) {
                // 设置默认值,进行返回
                return profilerConfig.readString(placeholderName, TcpReplayConfigConstants.DEFAULT_TCP_IP);}});

        int port = profilerConfig.readInt(TcpReplayConfigConstants.REPORT_TCP_PORT, TcpReplayConfigConstants.DEFAULT_REPORT_TCP_PORT);

        // Without its own setting, the report link uses the datasource timeout default of 60000
        // ms.
        long timeout = profilerConfig.readLong(TcpReplayConfigConstants.REPORT_TCP_TIMEOUT, TcpReplayConfigConstants.DEFAULT_TCP_TIMEOUT);

        int bossCount = profilerConfig.readInt(TcpReplayConfigConstants.REPORT_TCP_BOSS_COUNT,TcpReplayConfigConstants.DEFAULT_REPORT_TCP_BOSS_COUNT);

        int workerCount = profilerConfig.readInt(TcpReplayConfigConstants.REPORT_TCP_WORKER_COUNT,TcpReplayConfigConstants.DEFAULT_REPORT_TCP_WORKER_COUNT);

        // The boss and worker thread counts default to 1 and 2.
        final PinpointClientFactory clientFactory = new DefaultPinpointClientFactory(bossCount,workerCount);
        clientFactory.setTimeoutMillis(timeout);

        return new TcpDataSender(TcpReplayConfigConstants.TCP_REPLAY_REPORT_SENDER_THREAD_NAME,
                ip,
                port,
                clientFactory,
                serializerFactory.createSerializer());
    }


}
