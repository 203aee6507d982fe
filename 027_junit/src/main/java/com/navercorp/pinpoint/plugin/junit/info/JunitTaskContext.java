/*
 * Per-test task handle that identifies the task by its id and command and forwards replay results
 * to the task result reporter it was built with. JunitReporter creates one per startTask call and
 * binds it to the calling thread.
 */
package com.navercorp.pinpoint.plugin.junit.info;

import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandCreatedInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.report.TaskInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.report.TaskResultReporter;
import com.navercorp.pinpoint.common.replay.ReplayTaskReport;
import com.navercorp.pinpoint.common.replay.TaskContext;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class JunitTaskContext implements TaskContext, TaskInfo {
    private final int taskId;
    private final CommandCreatedInfo commandInfo;
    private final TaskResultReporter taskResultReporter;

    public JunitTaskContext(int taskId, CommandCreatedInfo commandInfo, TaskResultReporter taskResultReporter) {
        this.taskId = taskId;
        this.commandInfo = commandInfo;
        this.taskResultReporter = taskResultReporter;
    }

    @Override
    public Function<String, List<String>> getPathDataSupplier() {
        // The input key is ignored, and every lookup returns an empty list, so this task supplies
        // no path data.
        return (s) -> {
            return Collections.emptyList();
        };
    }


    @Override
    public void replayReport(ReplayTaskReport taskResult) {
        // Passes itself along with the report, so the reporter can link the result to this task's
        // id and command.
        taskResultReporter.replayReport(this, taskResult);
    }

    @Override
    public int getTaskId() {
        return taskId;
    }

    @Override
    public CommandCreatedInfo getCommandInfo() {
        return commandInfo;
    }
}
