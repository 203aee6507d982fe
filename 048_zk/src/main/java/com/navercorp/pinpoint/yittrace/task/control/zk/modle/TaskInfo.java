/*
 * Holds, for one command an agent ran, the CommandInfo it last wrote together with the create
 * time, last-modify time and version of that node. It has plain getters and setters and no checks.
 * The tests find a command by matching the info's id and reading its stat.
 */
package com.navercorp.pinpoint.yittrace.task.control.zk.modle;

import com.navercorp.pinpoint.yittrace.modle.report.CommandInfo;

/**
 * The last state an agent wrote for one command, with the times and version of its node.
 */
public class TaskInfo {

    /**
     * Named stat but holds the whole CommandInfo, including id, state, counts and agent id.
     */
    private CommandInfo stat;
    private long createTime;
    private long lastModifyTime;
    private int version;

    public CommandInfo getStat() {
        return stat;
    }

    public void setStat(CommandInfo stat) {
        this.stat = stat;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getLastModifyTime() {
        return lastModifyTime;
    }

    public void setLastModifyTime(long lastModifyTime) {
        this.lastModifyTime = lastModifyTime;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
