/*
 * Builds ZooKeeper node paths from fixed segment names and an agent id. Fixed paths are computed
 * once in the constructor, and per-agent paths are assembled on each call through a thread-local
 * string builder. Every agent path starts from agentDir, the separator and "agent", followed by
 * the separator and the agent id. Command, stat, filter and arbitrary child paths then append
 * their own segment after a further separator. basePath is the only value that uses the namespace,
 * and none of the agent paths here include it.
 */
package com.navercorp.pinpoint.yittrace.task.control.zk.config;

import com.navercorp.pinpoint.common.buffer.ThreadLocalStringBuilder;

import java.util.HashMap;
import java.util.Map;

import static com.navercorp.pinpoint.yittrace.task.control.zk.config.ZKReplayConfigConstants.*;

public class ZkReplayPathManager {
    private static final ThreadLocalStringBuilder STRING_BUILDER = new ThreadLocalStringBuilder();
    private final String basePath;
    private final String agentDir;
    /**
     * Fixed at the separator, "sequencer", the separator and "commandIdSequencer", independent of
     * namespace and agent.
     */
    private final String commandIdSequencerPath;

    public ZkReplayPathManager(String zkNamespace) {
        this.basePath = STRING_BUILDER.toString(PATH_SEPARATOR, zkNamespace);
        this.agentDir = STRING_BUILDER.toString(PATH_SEPARATOR, AGENT_DIR);
        this.commandIdSequencerPath = STRING_BUILDER.toString(PATH_SEPARATOR, SEQUENCER_DIR,
                PATH_SEPARATOR, COMMAND_ID_SEQUENCER);
    }

    public String getBasePath() {
        return basePath;
    }

    public String getAgentDir() {
        return agentDir;
    }

    public String getCommandIdSequencerPath() {
        return commandIdSequencerPath;
    }

    public String getAgentPath(String agentId) {
        return STRING_BUILDER.toString(agentDir, PATH_SEPARATOR, agentId);
    }

    public String getCommandPath(String agentId) {
        return STRING_BUILDER.toString(agentDir, PATH_SEPARATOR, agentId, PATH_SEPARATOR, COMMAND_PATH);
    }

    public String getCommandPath(String agentId, long commandId) {
        return STRING_BUILDER.toString(agentDir, PATH_SEPARATOR, agentId, PATH_SEPARATOR, COMMAND_PATH, PATH_SEPARATOR,
                Long.toString(commandId));
    }

    public String getStatPath(String agentId) {
        return STRING_BUILDER.toString(agentDir, PATH_SEPARATOR, agentId, PATH_SEPARATOR, AGENT_STAT_PATH);
    }

    public String getFilterDir(String agentId) {
        return STRING_BUILDER.toString(agentDir, PATH_SEPARATOR, agentId, PATH_SEPARATOR, "replay-filter");
    }

    /**
     * Maps each filter name to its node path under the agent's "replay-filter" child; all four are
     * resolved through getPath.
     */
    public Map<String, String> getFilterPaths(String agentId) {
        final Map<String, String> paths = new HashMap<>(FILTER_TYPE_SIZE);
        paths.put("includesListFilter", getPath(agentId, "replay-filter/pinpoint-replay-includes.list"));
        paths.put("includesMatcherFilter", getPath(agentId, "replay-filter/pinpoint-replay-includes.matcher"));
        paths.put("exclusionsListFilter", getPath(agentId, "replay-filter/pinpoint-replay-exclusions.list"));
        paths.put("exclusionsMatcherFilter", getPath(agentId, "replay-filter/pinpoint-replay-exclusions.matcher"));
        return paths;
    }

    /**
     * childrenPath is appended as given, so a value such as "replay-filter/x" produces nested
     * segments under the agent node.
     */
    public String getPath(String agentId, String childrenPath) {
        return STRING_BUILDER.toString(agentDir, PATH_SEPARATOR, agentId, PATH_SEPARATOR, childrenPath);
    }
}
