/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the agent's command and task reporter: keeps
 * each report as a line in memory and prints it to stderr.
 */
package com.navercorp.pinpoint.bootstrap.context.replay.report;

import com.navercorp.pinpoint.common.replay.ReplayTaskReport;
import com.navercorp.pinpoint.common.replay.TaskResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every command and task report as one text line in a list guarded by its own lock, and
 * prints each line to stderr with a "[replay]" prefix; getLines returns a copy, and a task with no
 * info or no command shows "-" in its id.
 */
public class InMemoryReplayReporter implements CommandStatReporter, TaskResultReporter {

    private final List<String> lines = new ArrayList<>();

    private void add(String line) {
        synchronized (lines) {
            lines.add(line);
        }
        System.err.println("[replay] " + line);
    }

    public List<String> getLines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    @Override
    public void startCreateTasks(CommandStartInfo command) {
        add("command " + command.getId() + " start " + command.getCommand());
    }

    @Override
    public void createdTasks(CommandCreatedInfo command, int taskCount) {
        add("command " + command.getId() + " created " + taskCount + " tasks");
    }

    @Override
    public void finish(CommandFinishInfo finishInfo) {
        String counts = "";
        if (finishInfo instanceof CommandCompleteInfo) {
            CommandCompleteInfo info = (CommandCompleteInfo) finishInfo;
            counts = " tasks=" + info.getTaskCount() + " started=" + info.getStartedRunCount()
                    + " complete=" + info.getCompleteCount() + " fail=" + info.getFailCount();
        }
        add("command " + finishInfo.getCommandInfo().getId() + " finish" + counts
                + (finishInfo.getEx() == null ? "" : " ex=" + finishInfo.getEx()));
    }

    @Override
    public void fail(CommandFailInfo failInfo) {
        add("command " + failInfo.getCommandInfo().getId() + " fail " + failInfo.getMessage()
                + (failInfo.getEx() == null ? "" : " ex=" + failInfo.getEx()));
    }

    @Override
    public void startTask(TaskInfo taskInfo) {
        add("task " + taskId(taskInfo) + " start");
    }

    @Override
    public void finish(TaskInfo taskInfo, TaskResult taskResult) {
        add("task " + taskId(taskInfo) + " finish " + taskResult.getMsgType() + " " + taskResult.getMsg()
                + (taskResult.getThrowable() == null ? "" : " " + taskResult.getThrowable()));
    }

    @Override
    public void replayReport(TaskInfo taskInfo, ReplayTaskReport taskReport) {
        add("task " + taskId(taskInfo) + " report " + taskReport.getMsgType() + " " + taskReport);
    }

    private static String taskId(TaskInfo taskInfo) {
        if (taskInfo == null) {
            return "-";
        }
        return (taskInfo.getCommandInfo() == null ? "-" : taskInfo.getCommandInfo().getId()) + "/" + taskInfo.getTaskId();
    }
}
