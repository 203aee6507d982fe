/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): receives the life-cycle and the replay reports of
 * tasks.
 */
package com.navercorp.pinpoint.bootstrap.context.replay.report;

import com.navercorp.pinpoint.common.replay.ReplayTaskReport;
import com.navercorp.pinpoint.common.replay.TaskResult;

public interface TaskResultReporter {

    void startTask(TaskInfo taskInfo);

    void finish(TaskInfo taskInfo, TaskResult taskResult);

    void replayReport(TaskInfo taskInfo, ReplayTaskReport taskReport);
}
