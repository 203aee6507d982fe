package com.navercorp.pinpoint.yittrace.task.reporter;

import com.navercorp.pinpoint.bootstrap.context.replay.report.TaskInfo;
import com.navercorp.pinpoint.common.replay.ReplayTaskReport;
import com.navercorp.pinpoint.common.replay.TaskResult;
import com.navercorp.pinpoint.yittrace.context.ReplayTaskContext;

/**
 * The task reporter of the replay runtime, typed with its ReplayTaskContext. It is a host
 * reporter as well; the host calls come with the ReplayTaskContext of this runtime.
 */
public interface TaskResultReporter extends com.navercorp.pinpoint.bootstrap.context.replay.report.TaskResultReporter {

    void startTask(ReplayTaskContext replayTaskContext);

    void finish(ReplayTaskContext replayTaskContext, TaskResult taskResult);

    void replayReport(ReplayTaskContext replayTaskContext, ReplayTaskReport taskReport);

    @Override
    default void startTask(TaskInfo taskInfo) {
        startTask((ReplayTaskContext) taskInfo);
    }

    @Override
    default void finish(TaskInfo taskInfo, TaskResult taskResult) {
        finish((ReplayTaskContext) taskInfo, taskResult);
    }

    @Override
    default void replayReport(TaskInfo taskInfo, ReplayTaskReport taskReport) {
        replayReport((ReplayTaskContext) taskInfo, taskReport);
    }
}
