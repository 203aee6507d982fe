/*
 * Controls agents through ZooKeeper nodes whose paths all come from ZkReplayPathManager. Agents
 * are discovered under the agent directory, and a command is written to the agent's command node.
 * Filter lists live one node per name under a filter directory, and task records are the children
 * of the command node. Each method maps to a few client calls, with ReplayZookeeperSerializer
 * converting between node bytes and model objects; `close` shuts the shared client.
 */
package com.navercorp.pinpoint.yittrace.task.control.zk.service.impl;

import com.navercorp.pinpoint.common.util.CollectionUtils;
import com.navercorp.pinpoint.yittrace.modle.AgentInfo;
import com.navercorp.pinpoint.yittrace.modle.report.CommandInfo;
import com.navercorp.pinpoint.yittrace.task.control.zk.config.ZkReplayPathManager;
import com.navercorp.pinpoint.yittrace.task.control.zk.exception.ZKPathNotFoundException;
import com.navercorp.pinpoint.yittrace.task.control.zk.modle.Command;
import com.navercorp.pinpoint.yittrace.task.control.zk.modle.TaskInfo;
import com.navercorp.pinpoint.yittrace.task.control.zk.proxy.ZookeeperClient;
import com.navercorp.pinpoint.yittrace.task.control.zk.replay.ReplayZookeeperSerializer;
import com.navercorp.pinpoint.yittrace.task.control.zk.service.CommandService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.yittrace.curator.framework.recipes.atomic.DistributedAtomicLong;
import org.apache.yittrace.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandServiceImpl implements CommandService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommandService.class);

    private final ZookeeperClient zookeeperClient;
    private final DistributedAtomicLong commandIdSequencer;
    private final ZkReplayPathManager zkReplayPathManager;

    public CommandServiceImpl(ZookeeperClient zookeeperClient,
                              ZkReplayPathManager zkReplayPathManager, DistributedAtomicLong commandIdSequencer) {
        this.zookeeperClient = Objects.requireNonNull(zookeeperClient, "zookeeperClient must not be null");
        this.zkReplayPathManager = Objects.requireNonNull(zkReplayPathManager, "zkReplayPathManager must not be null");
        this.commandIdSequencer = Objects.requireNonNull(commandIdSequencer, "commandIdSequencer must not be null");
    }

    @Override
    public long incrementCommandId() throws Exception {
        // Atomically bumps the shared counter and returns the value after the increment, so a
        // counter at 41 yields 42 to this caller and 43 to the next, even across processes.
        return this.commandIdSequencer.increment().postValue();
    }

    @Override
    public List<AgentInfo> getActiveAgentInfos() {
        try {
            // A missing agent directory means no agent has registered, reported as an empty list
            // rather than an error.
            if (!zookeeperClient.isExists(zkReplayPathManager.getAgentDir())) {
                return Collections.emptyList();
            }
            List<String> agentIds = zookeeperClient.getChildren(zkReplayPathManager.getAgentDir());
            if (CollectionUtils.isEmpty(agentIds)) {
                return Collections.emptyList();
            }
            List<AgentInfo> agentInfos = new ArrayList<>(agentIds.size());
            for (String agentId : agentIds) {
                // Only agents that also have a stat node count as active; others are skipped, so
                // the result can be shorter than the child list.
                if (!zookeeperClient.isExists(zkReplayPathManager.getStatPath(agentId))) {
                    continue;
                }
                byte[] data = zookeeperClient.getByteData(zkReplayPathManager.getAgentPath(agentId));
                agentInfos.add(ReplayZookeeperSerializer.readAgentInfo(data));
            }
            return agentInfos;
        } catch (Exception e) {
            // Any client or decoding failure, even for a single agent, is logged and turns the
            // whole result into an empty list, so callers cannot tell failure from no agents.
            LOGGER.error("", e);
        }
        return Collections.emptyList();
    }

    @Override
    public void runCommand(String agentId, Command command) throws Exception {
        String commandPath = zkReplayPathManager.getCommandPath(agentId);
        // Writes the serialized command straight to the command node without the agent check that
        // `setFilters` and `getTaskInfoList` perform.
        zookeeperClient.set(commandPath, ReplayZookeeperSerializer.data(command));

    }

    @Override
    public void close() {
        zookeeperClient.close();
    }


    @Override
    public Map<String, List<String>> getReplayFilters(String agentId) throws Exception {
        Map<String, String> filterPaths = zkReplayPathManager.getFilterPaths(agentId);
        // One entry is put per name known to the path manager; a name whose node is absent maps to
        // an empty list rather than being left out.
        Map<String, List<String>> filters = new HashMap<>(4);
        for (Map.Entry<String, String> filterEntry : filterPaths.entrySet()) {
            String name = filterEntry.getKey();
            String path = filterEntry.getValue();
            byte[] filterByte = zookeeperClient.getByteDataIfExists(path);
            if (filterByte == null) {
                filters.put(name, Collections.emptyList());
                continue;
            }
            filters.put(name, ReplayZookeeperSerializer.readFilterList(filterByte));

        }

        return filters;
    }

    /**
     * Used by methods that assume the agent is registered; throws ZKPathNotFoundException naming
     * the agent id and path when the agent node is absent.
     */
    private void checkAgentPath(String agentId) throws Exception {

        String agentPath = zkReplayPathManager.getAgentPath(agentId);
        if (!zookeeperClient.isExists(agentPath)) {
            throw new ZKPathNotFoundException(String.format("the agent(%s) can not found for path:%s", agentId, agentPath));
        }
    }

    @Override
    public void setFilters(String agentId, Map<String, List<String>> filters) throws Exception {
        checkAgentPath(agentId);
        String filterDirPath = zkReplayPathManager.getFilterDir(agentId);
        // The filter directory is created first so each per-name node has a parent to be created
        // under.
        if (!zookeeperClient.isExists(filterDirPath)) {
            zookeeperClient.createPersistent(filterDirPath);
        }

        Map<String, String> filterPaths = zkReplayPathManager.getFilterPaths(agentId);
        for (Map.Entry<String, String> filterPathEntry : filterPaths.entrySet()) {
            String name = filterPathEntry.getKey();
            String path = filterPathEntry.getValue();
            // Input names the path manager does not know are ignored, since iteration runs over
            // the known paths only.
            List<String> filterData = filters.get(name);
            // A null or empty list skips the name, leaving any existing node and its old filters
            // in place rather than clearing them.
            if (CollectionUtils.isEmpty(filterData)) {
                continue;
            }
            zookeeperClient.createPersistentOrSet(path, ReplayZookeeperSerializer.filterListData(filterData));

        }


    }

    @Override
    public List<TaskInfo> getTaskInfoList(String agentId) throws Exception {
        checkAgentPath(agentId);
        String commandPath = zkReplayPathManager.getCommandPath(agentId);
        if (!zookeeperClient.isExists(commandPath)) {
            return Collections.emptyList();
        }
        List<String> commandPaths = zookeeperClient.getChildren(commandPath);
        List<TaskInfo> taskInfos = new ArrayList<>(commandPaths.size());
        for (String path : commandPaths) {
            // Child names must be decimal numbers, e.g. "42" resolves to the path for command 42;
            // a non-numeric child throws NumberFormatException and aborts the whole listing.
            long statId = Long.valueOf(path);
            String statPath = zkReplayPathManager.getCommandPath(agentId, statId);
            byte[] statByteData = zookeeperClient.getByteData(statPath);
            CommandInfo commandStat = ReplayZookeeperSerializer.readCommandStat(statByteData);
            // Times and version come from the node's ZooKeeper metadata, fetched in a second call
            // after the data.
            Stat zkStat = zookeeperClient.getStat(statPath);
            TaskInfo taskInfo = new TaskInfo();
            taskInfo.setStat(commandStat);
            taskInfo.setCreateTime(zkStat.getCtime());
            taskInfo.setLastModifyTime(zkStat.getMtime());
            taskInfo.setVersion(zkStat.getVersion());
            taskInfos.add(taskInfo);

        }
        return taskInfos;


    }


}
