/*
 * Binds one agent id to a ZkReplayPathManager so callers ask for this agent's paths without
 * passing the id around. getBasePath returns the agent's own node under the agent directory, not
 * the manager's namespace-based base path.
 */
package com.navercorp.pinpoint.yittrace.task.control.zk.config;

public class ZKAgentPath {

    private final String agentId;
    private final ZkReplayPathManager zkReplayPathManager;

    public ZKAgentPath(String agentId, ZkReplayPathManager zkReplayPathManager) {
        this.agentId = agentId;
        this.zkReplayPathManager = zkReplayPathManager;
    }

    public String getAgentDir() {
        return zkReplayPathManager.getAgentDir();
    }

    public String getBasePath() {
        return zkReplayPathManager.getAgentPath(agentId);
    }

    public String getCommandPath() {
        return zkReplayPathManager.getCommandPath(agentId);
    }

    public String getCommandPath(long commandId) {
        return zkReplayPathManager.getCommandPath(agentId, commandId);
    }

    public String getChildrenPath(String path) {
        return zkReplayPathManager.getPath(agentId, path);
    }

    public String getAgentStatPath() {
        return zkReplayPathManager.getStatPath(agentId);
    }

    /**
     * Only the configured namespace is passed to the path manager; connect settings are not used
     * here.
     */
    public static ZKAgentPath build(String agentId, ReplayZookeeperConfig replayZookeeperConfig) {
        return new ZKAgentPath(agentId, new ZkReplayPathManager(replayZookeeperConfig.getNamespace()));
    }
}
