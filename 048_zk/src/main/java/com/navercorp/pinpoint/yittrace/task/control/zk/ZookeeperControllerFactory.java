/*
 * Turns profiler configuration into a ZookeeperController and never returns null. Settings are
 * read into a ReplayZookeeperConfig, falling back to the defaults in ZKReplayConfigConstants,
 * where the listener is disabled by default. When the listener is disabled, or any step of client
 * creation or path setup throws, the no-op controller is returned. Otherwise a client is created,
 * the shared agent directory is ensured, and the client and path helper go to a
 * ZookeeperControllerImpl that the caller must still start.
 */
package com.navercorp.pinpoint.yittrace.task.control.zk;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.yittrace.modle.AgentInfo;
import com.navercorp.pinpoint.yittrace.task.control.zk.config.ReplayZookeeperConfig;
import com.navercorp.pinpoint.yittrace.task.control.zk.config.ZKAgentPath;
import com.navercorp.pinpoint.yittrace.task.control.zk.proxy.ZookeeperClient;
import com.navercorp.pinpoint.yittrace.task.control.zk.proxy.ZookeeperClientFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.navercorp.pinpoint.yittrace.task.control.zk.config.ZKReplayConfigConstants.*;

public class ZookeeperControllerFactory {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ZookeeperControllerFactory.class);

    public static ZookeeperController create(ProfilerConfig profilerConfig, AgentInfo agentInfo) {
        final ReplayZookeeperConfig replayZookeeperConfig = readConfig(profilerConfig);
        return create(replayZookeeperConfig, agentInfo);
    }

    private static ZookeeperController create(ReplayZookeeperConfig replayZookeeperConfig, AgentInfo agentInfo) {
        if (!replayZookeeperConfig.isEnable()) {
            return new ZookeeperControllerEmpty();
        }
        // Any failure here, such as an unreachable server, is logged and downgraded to the no-op
        // controller instead of failing agent startup.
        try {
            final ZookeeperClient zookeeperClient = ZookeeperClientFactory.create(replayZookeeperConfig);
            final ZKAgentPath zkAgentPath = ZKAgentPath.build(agentInfo.getAgentId(), replayZookeeperConfig);
            initPath(zookeeperClient, zkAgentPath);
            return new ZookeeperControllerImpl(zookeeperClient, zkAgentPath, agentInfo);
        } catch (Exception e) {
            LOGGER.error("", e);
            return new ZookeeperControllerEmpty();
        }
    }

    /**
     * Creates the shared agent directory as a persistent node only when it is absent, so repeated
     * agent starts leave an existing directory in place.
     */
    private static void initPath(ZookeeperClient zookeeperClient, ZKAgentPath zkAgentPath) throws Exception {
        if (!zookeeperClient.isExists(zkAgentPath.getAgentDir())) {
            zookeeperClient.createPersistent(zkAgentPath.getAgentDir());
        }
    }

    private static ReplayZookeeperConfig readConfig(ProfilerConfig profilerConfig) {
        return new ReplayZookeeperConfig(
                profilerConfig.readBoolean(LISTENER_ENABLE, DEFAULT_LISTENER_ENABLE),
                profilerConfig.readString(CONNECT_STRING, DEFAULT_CONNECT_STRING),
                profilerConfig.readString(NAMESPACE, DEFAULT_NAMESPACE),
                profilerConfig.readInt(CONNECTION_TIMEOUT_MS, DEFAULT_CONNECTION_TIMEOUT_MS));
    }
}
