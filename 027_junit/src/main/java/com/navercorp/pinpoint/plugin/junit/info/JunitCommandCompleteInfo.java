/*
 * Completion record for the single JUnit command, passed to the stat reporter when the command
 * finishes. The task count is a plain field, set from the command info just before reporting. The
 * started, complete and fail tallies are atomic counters raised through the inc methods, so
 * concurrent increments are not lost.
 */
package com.navercorp.pinpoint.plugin.junit.info;

import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandCompleteInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandCreatedInfo;

import java.util.concurrent.atomic.AtomicInteger;

public class JunitCommandCompleteInfo implements CommandCompleteInfo {

    private final JunitCommandInfo junitCommandInfo;
    /**
     * Not atomic or volatile; it is written once by JunitReporter.commandFinish right before the
     * record is handed off.
     */
    private int taskCount;
    private Throwable ex;
    private AtomicInteger startedRunCount = new AtomicInteger();
    private AtomicInteger completeCount = new AtomicInteger();
    private AtomicInteger failCount = new AtomicInteger();

    public JunitCommandCompleteInfo(JunitCommandInfo junitCommandInfo) {
        this.junitCommandInfo = junitCommandInfo;
    }

    @Override
    public void setTaskCount(int taskCount) {
        this.taskCount = taskCount;
    }

    @Override
    public int getTaskCount() {
        return taskCount;
    }

    @Override
    public int getStartedRunCount() {
        return startedRunCount.get();
    }

    @Override
    public int getCompleteCount() {
        return completeCount.get();
    }

    public void setEx(Throwable ex) {
        this.ex = ex;
    }

    @Override
    public Throwable getEx() {
        return ex;
    }

    @Override
    public int getFailCount() {
        return failCount.get();
    }

    /**
     * Returns the same command info passed to the constructor, which ties the completion record
     * back to its command.
     */
    @Override
    public CommandCreatedInfo getCommandInfo() {
        return junitCommandInfo;
    }


    @Override
    public void incStartedRunCount() {
        startedRunCount.incrementAndGet();
    }

    @Override
    public void incCompleteCount() {
        completeCount.incrementAndGet();
    }

    @Override
    public void incFailCount() {
        failCount.incrementAndGet();
    }

}
