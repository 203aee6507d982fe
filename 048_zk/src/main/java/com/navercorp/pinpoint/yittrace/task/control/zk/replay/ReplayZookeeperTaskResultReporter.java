/*
 * Forwards task start, finish and replay reports to the task service's reporter list, and keeps
 * the text of the latest failed result for getLastFailMessage.
 */
package com.navercorp.pinpoint.yittrace.task.control.zk.replay;

import com.navercorp.pinpoint.common.replay.ReplayTaskReport;
import com.navercorp.pinpoint.common.replay.TaskResult;
import com.navercorp.pinpoint.yittrace.context.ReplayTaskContext;
import com.navercorp.pinpoint.yittrace.task.reporter.TaskResultReporter;
import com.navercorp.pinpoint.yittrace.task.reporter.task.LastTaskFailMsgSupplier;
import com.navercorp.pinpoint.yittrace.task.reporter.task.TaskResultReporterList;
import com.navercorp.pinpoint.yittrace.util.TaskMsgCodeUrilts;
import com.navercorp.pinpoint.yittrace.util.TaskResultUtils;

public class ReplayZookeeperTaskResultReporter implements TaskResultReporter, LastTaskFailMsgSupplier {

    public final TaskResultReporterList taskResultReporterList;

    /**
     * Volatile because finish and getLastFailMessage may run on different threads; it stays null
     * until the first failure.
     */
    volatile String lastFailMessage = null;

    public ReplayZookeeperTaskResultReporter(TaskResultReporterList taskResultReporterList) {
        this.taskResultReporterList = taskResultReporterList;
    }


    @Override
    public void startTask(ReplayTaskContext replayTaskContext) {
        this.taskResultReporterList.startTask(replayTaskContext);
    }

    @Override
    public void finish(ReplayTaskContext replayTaskContext, TaskResult taskResult) {
        this.taskResultReporterList.finish(replayTaskContext, taskResult);

        // Only failed results replace the message, so a later success leaves the last failure text
        // in place.
        if (TaskMsgCodeUrilts.isError(taskResult)) {
            this.lastFailMessage = TaskResultUtils.buildTaskResultInfo(taskResult);
        }
    }

    @Override
    public void replayReport(ReplayTaskContext replayTaskContext, ReplayTaskReport taskReport) {
        this.taskResultReporterList.replayReport(replayTaskContext, taskReport);
    }

    @Override
    public String getLastFailMessage() {
        return lastFailMessage;
    }
}
