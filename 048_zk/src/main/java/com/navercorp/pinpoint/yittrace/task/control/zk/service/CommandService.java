/*
 * Declares the operations for controlling replay agents: issuing command ids, listing active
 * agents, writing a command for one agent, reading and writing that agent's per-name filter lists,
 * and reading back its task records. `close` releases whatever connection the implementation
 * holds.
 */
package com.navercorp.pinpoint.yittrace.task.control.zk.service;

import com.navercorp.pinpoint.yittrace.modle.AgentInfo;
import com.navercorp.pinpoint.yittrace.task.control.zk.modle.Command;
import com.navercorp.pinpoint.yittrace.task.control.zk.modle.TaskInfo;

import java.util.List;
import java.util.Map;

public interface CommandService {


    long incrementCommandId() throws Exception;

    List<AgentInfo> getActiveAgentInfos();

    void runCommand(String agentId, Command command) throws Exception;

    void close();

    Map<String, List<String>> getReplayFilters(String agentId) throws Exception;

    void setFilters(String agentId, Map<String, List<String>> filters) throws Exception;

    List<TaskInfo> getTaskInfoList(String agentId) throws Exception;

}
