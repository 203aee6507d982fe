package com.navercorp.pinpoint.yittrace.task.reporter;

import com.navercorp.pinpoint.bootstrap.config.ReplayConfig;
import com.navercorp.pinpoint.yittrace.modle.AgentInfo;

/**
 * Makes reporters that send command and task reports elsewhere (008's TCP reporters). A create
 * method returns null when its reporting is off.
 */
public interface ReplayReporterFactory {

    void setConfig(ReplayConfig config, AgentInfo agentInfo);

    com.navercorp.pinpoint.bootstrap.context.replay.report.TaskResultReporter createTaskReplayReporter();

    com.navercorp.pinpoint.bootstrap.context.replay.report.CommandStatReporter createCommandStatReporter();
}
