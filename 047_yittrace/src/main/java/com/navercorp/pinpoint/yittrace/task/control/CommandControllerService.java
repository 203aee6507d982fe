package com.navercorp.pinpoint.yittrace.task.control;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.yittrace.modle.AgentInfo;
import com.navercorp.pinpoint.yittrace.task.TaskService;

/**
 * A channel that receives replay commands for this agent and runs them through the TaskService.
 */
public interface CommandControllerService {

    void control(TaskService taskService, ProfilerConfig profilerConfig, AgentInfo agentInfo);

    void close();
}
