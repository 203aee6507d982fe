/*
 * Holds a fixed report for a command that ran to completion: how many tasks it had, and how many
 * were started, completed and failed, plus an optional throwable. It serves as both a FinishResult
 * and the CommandCompleteInfo that the report side reads, and it returns the CommandContext itself
 * as the command info.
 */
package com.navercorp.pinpoint.yittrace.task.result;

import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandCompleteInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandCreatedInfo;
import com.navercorp.pinpoint.yittrace.task.CommandContext;

public class CompleteResult implements FinishResult, CommandCompleteInfo {
    private final CommandContext command;
    private final int taskCount;
    private final int startedRunCount;
    private final int completeCount;
    private final int failCount;
    private final Throwable ex;

    /**
     * Counts are stored as given with no checks, so nothing keeps completeCount plus failCount
     * within startedRunCount or taskCount.
     */
    public CompleteResult(CommandContext command, int taskCount, int startedRunCount, int completeCount, int failCount, Throwable ex) {
        this.command = command;
        this.taskCount = taskCount;
        this.startedRunCount = startedRunCount;
        this.completeCount = completeCount;
        this.failCount = failCount;
        this.ex = ex;
    }

    /**
     * Delegates with a null throwable, so hasThrowable() reports false and getEx() returns null.
     */
    public CompleteResult(CommandContext command, int taskCount, int startedRunCount, int completeCount, int failCount) {
        this(command, taskCount, startedRunCount, completeCount, failCount, null);
    }

    @Override
    public int getTaskCount() {
        return taskCount;
    }

    @Override
    public int getCompleteCount() {
        return completeCount;
    }

    @Override
    public Throwable getEx() {
        return ex;
    }

    public boolean hasThrowable() {
        return ex != null;
    }

    @Override
    public int getFailCount() {
        return failCount;
    }

    @Override
    public int getStartedRunCount() {
        return startedRunCount;
    }

    @Override
    public CommandCreatedInfo getCommandInfo() {
        return command;
    }
}
