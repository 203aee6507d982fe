/*
 * Binds a task id to the CommandContext it belongs to and exposes both as TaskContext and
 * TaskInfo. Path data and reporting are delegated to the command. replayReport looks up the
 * command's TaskResultReporter on each call and passes this context along as the task info.
 */
package com.navercorp.pinpoint.yittrace.context;

import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandCreatedInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.report.TaskInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.report.TaskResultReporter;
import com.navercorp.pinpoint.common.replay.ReplayTaskReport;
import com.navercorp.pinpoint.common.replay.TaskContext;
import com.navercorp.pinpoint.yittrace.task.CommandContext;

import java.util.List;
import java.util.function.Function;

public class ReplayTaskContext implements TaskContext, TaskInfo {

    private final int taskId;
    /**
     * getCommandId, getPathDataSupplier and replayReport dereference this field without a null
     * check.
     */
    private final CommandContext command;

    public ReplayTaskContext(int taskId, CommandContext command) {
        this.taskId = taskId;
        this.command = command;
    }

    @Override
    public int getTaskId() {
        return taskId;
    }

    @Override
    public CommandCreatedInfo getCommandInfo() {
        // The CommandContext itself is returned as its CommandCreatedInfo.
        return command;
    }

    public long getCommandId() {
        return command.getId();
    }

    public CommandContext getCommand() {
        return command;
    }

    @Override
    public Function<String, List<String>> getPathDataSupplier() {
        return command.getPathDataSupplier();
    }

    @Override
    public void replayReport(ReplayTaskReport taskResult) {
        final TaskResultReporter taskResultReporter = command.getTaskResultReporter();
        // If the command has no reporter, the result is dropped without any logging.
        if (taskResultReporter == null) {
            return;
        }
        // Passing this lets the reporter read the task id and the command info.
        taskResultReporter.replayReport(this, taskResult);
    }

}
