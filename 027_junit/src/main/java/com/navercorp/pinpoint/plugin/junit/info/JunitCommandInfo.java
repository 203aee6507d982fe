/*
 * Identity of the JUnit command: a fixed id, name and command text, the creation time captured at
 * construction, and an atomic task counter. The command type is always JUNIT_TEST.
 */
package com.navercorp.pinpoint.plugin.junit.info;

import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandCreatedInfo;
import com.navercorp.pinpoint.common.replay.CommandType;

import java.util.concurrent.atomic.AtomicInteger;

public class JunitCommandInfo implements CommandCreatedInfo {
    private final long id;
    private final String name;
    private final String command;
    private final long createTime;
    private final AtomicInteger taskCount = new AtomicInteger(0);

    public JunitCommandInfo(long id, String name, String command) {
        this.id = id;
        this.name = name;
        this.command = command;
        // For the static instance in JunitReporter, this is the epoch-millisecond time at which
        // that class was initialized.
        this.createTime = System.currentTimeMillis();
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getCommand() {
        return command;
    }

    @Override
    public long getCreateTime() {
        return createTime;
    }

    @Override
    public CommandType getCommandType() {
        return CommandType.JUNIT_TEST;
    }

    /**
     * The counter starts at zero and returns the new value, so the first call yields 1 and the
     * second yields 2.
     */
    public int inc() {
        return taskCount.incrementAndGet();
    }

    public int getTaskCount() {
        return taskCount.get();
    }

}
