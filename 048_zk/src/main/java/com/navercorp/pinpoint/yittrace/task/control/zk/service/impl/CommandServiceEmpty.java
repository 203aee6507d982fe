/*
 * Stands in for the service when ZooKeeper control is disabled. Every query returns an empty
 * immutable result, and every write or close does nothing, so callers need no null or enabled
 * checks.
 */
package com.navercorp.pinpoint.yittrace.task.control.zk.service.impl;

import com.navercorp.pinpoint.yittrace.modle.AgentInfo;
import com.navercorp.pinpoint.yittrace.task.control.zk.modle.Command;
import com.navercorp.pinpoint.yittrace.task.control.zk.modle.TaskInfo;
import com.navercorp.pinpoint.yittrace.task.control.zk.service.CommandService;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CommandServiceEmpty implements CommandService {
    @Override
    public long incrementCommandId() throws Exception {
        // Every call yields 0, so ids are not unique here and anything keyed by command id will
        // collide.
        return 0;
    }

    @Override
    public List<AgentInfo> getActiveAgentInfos() {
        return Collections.emptyList();
    }

    /**
     * The command is dropped silently: the caller sees no error, and no task later appears in
     * `getTaskInfoList`.
     */
    @Override
    public void runCommand(String agentId, Command command) throws Exception {

    }

    @Override
    public void close() {

    }

    @Override
    public Map<String, List<String>> getReplayFilters(String agentId) throws Exception {
        return Collections.emptyMap();
    }

    @Override
    public void setFilters(String agentId, Map<String, List<String>> filters) throws Exception {

    }

    @Override
    public List<TaskInfo> getTaskInfoList(String agentId) throws Exception {
        return Collections.emptyList();
    }
}
