/*
 * Plain mutable record of one command: its identity, text, state, two timestamps, four counters, a
 * message and the reporting agent. It has no logic, and every field keeps its Java default, 0 or
 * null, until its setter runs.
 */
package com.navercorp.pinpoint.yittrace.modle.report;

/**
 * Snapshot of a command at one life-cycle state.
 */
public class CommandInfo {

    /**
     * Numeric id, 0 until set; nothing here makes it unique.
     */
    private long id;
    private String commandName;
    private String command;
    /**
     * The state this snapshot belongs to; null until setStat is called.
     */
    private CommandStat stat;
    private long createTime;
    /**
     * A second timestamp with its own setter; nothing ties it to createTime.
     */
    private long commandLogTime;
    /**
     * Counters for the command's tasks; plain ints, with no check that they add up or stay
     * non-negative.
     */
    private int taskCount;
    private int failCount;
    private int startedRunCount;
    private int completeCount;
    private String message;
    /**
     * The agent's id and start time are stored here as two flat fields, not as an AgentInfo
     * object.
     */
    private String agentId;
    private long agentStartTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCommandName() {
        return commandName;
    }

    public void setCommandName(String commandName) {
        this.commandName = commandName;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public CommandStat getStat() {
        return stat;
    }

    public void setStat(CommandStat stat) {
        this.stat = stat;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getCommandLogTime() {
        return commandLogTime;
    }

    public void setCommandLogTime(long commandLogTime) {
        this.commandLogTime = commandLogTime;
    }

    public int getTaskCount() {
        return taskCount;
    }

    public void setTaskCount(int taskCount) {
        this.taskCount = taskCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    public int getStartedRunCount() {
        return startedRunCount;
    }

    public void setStartedRunCount(int startedRunCount) {
        this.startedRunCount = startedRunCount;
    }

    public int getCompleteCount() {
        return completeCount;
    }

    public void setCompleteCount(int completeCount) {
        this.completeCount = completeCount;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public long getAgentStartTime() {
        return agentStartTime;
    }

    public void setAgentStartTime(long agentStartTime) {
        this.agentStartTime = agentStartTime;
    }
}
