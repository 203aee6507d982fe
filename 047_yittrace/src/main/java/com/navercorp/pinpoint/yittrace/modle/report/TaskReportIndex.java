/*
 * Holds a compact summary of a task report as plain numbers: task id, stat as a byte code, message
 * as an int code and accepted time. The no-argument constructor leaves all four at zero until the
 * setters fill them.
 */
package com.navercorp.pinpoint.yittrace.modle.report;

public class TaskReportIndex {

    private int taskId;
    private byte statCode;
    private int msgCode;
    private long acceptedTime;

    public TaskReportIndex() {
    }

    public TaskReportIndex(int taskId, byte statCode, int msgCode, long acceptedTime) {
        this.taskId = taskId;
        this.statCode = statCode;
        this.msgCode = msgCode;
        this.acceptedTime = acceptedTime;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public byte getStatCode() {
        return statCode;
    }

    public void setStatCode(byte statCode) {
        this.statCode = statCode;
    }

    public int getMsgCode() {
        return msgCode;
    }

    public void setMsgCode(int msgCode) {
        this.msgCode = msgCode;
    }

    public long getAcceptedTime() {
        return acceptedTime;
    }

    public void setAcceptedTime(long acceptedTime) {
        this.acceptedTime = acceptedTime;
    }

    /**
     * Prints all four fields in declaration order, e.g. TaskReportIndex{taskId=7, statCode=1,
     * msgCode=2, acceptedTime=100}; the byte statCode prints as a number.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("TaskReportIndex{");
        sb.append("taskId=").append(taskId);
        sb.append(", statCode=").append(statCode);
        sb.append(", msgCode=").append(msgCode);
        sb.append(", acceptedTime=").append(acceptedTime);
        sb.append('}');
        return sb.toString();
    }
}
