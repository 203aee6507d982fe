/*
 * Property keys and defaults for the ZooKeeper command listener, plus the node names used to build
 * paths.
 */
package com.navercorp.pinpoint.yittrace.task.control.zk.config;

/**
 * Define attribute constants.
 */
public interface ZKReplayConfigConstants {

    String LISTENER_ENABLE = "yittrace.replay.zk.command.listener.enable";
    String CONNECT_STRING = "yittrace.replay.zk.command.listener.connect";
    String NAMESPACE = "yittrace.replay.zk.command.listener.namespace";
    String CONNECTION_TIMEOUT_MS = "yittrace.replay.zk.command.listener.connectionTimeoutMs";

    /**
     * Disabled by default, so the factory hands out the no-op controller unless the property is
     * set.
     */
    boolean DEFAULT_LISTENER_ENABLE = false;
    String DEFAULT_CONNECT_STRING = "127.0.0.1:2181";
    String DEFAULT_NAMESPACE = "pinpoint-cluster/replay/default";
    int DEFAULT_CONNECTION_TIMEOUT_MS = 5000;

    String PATH_SEPARATOR = "/";
    String SEQUENCER_DIR = "sequencer";
    String COMMAND_ID_SEQUENCER = "commandIdSequencer";
    String AGENT_DIR = "agent";
    String COMMAND_PATH = "command";
    String AGENT_STAT_PATH = "agentStat";
    /**
     * Matches the four filter entries built in ZkReplayPathManager.getFilterPaths and sizes that
     * map.
     */
    int FILTER_TYPE_SIZE = 4;
}
