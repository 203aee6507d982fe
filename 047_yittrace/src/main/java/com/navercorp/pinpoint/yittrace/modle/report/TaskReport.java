/*
 * Carries the outcome of one replay task: the agent and command it belongs to, its stat, message
 * type and text, transaction and span ids for the data source and for the task, and when it was
 * accepted. It implements ReplayTaskReport, whose getMsgType this class overrides.
 */
package com.navercorp.pinpoint.yittrace.modle.report;

import com.navercorp.pinpoint.common.replay.ReplayResultConstants;
import com.navercorp.pinpoint.common.replay.ReplayTaskReport;

public class TaskReport implements ReplayTaskReport {

    private String agentId;
    private long agentStartTime;
    private long commandId;
    private int taskId;
    private ReplayResultConstants.Stat stat;
    private ReplayResultConstants.MsgType msgType;
    private String msg;

    /**
     * The four id setters below return this so they can be chained, e.g. new TaskReport(type,
     * msg).setTxId(id).setSpanId(1L); the other setters return void and end a chain.
     */
    private String datasourceTxId;
    private long datasourceSpanId;
    private String txId;
    private long spanId;

    private long acceptedTime;

    /**
     * Only msgType and msg are set here; stat and the string ids stay null and the numeric fields
     * stay at zero until their setters run.
     */
    public TaskReport(ReplayResultConstants.MsgType msgType, String msg) {
        this.msgType = msgType;
        this.msg = msg;
    }

    public void setStat(ReplayResultConstants.Stat stat) {
        this.stat = stat;
    }

    public void setMsgType(ReplayResultConstants.MsgType msgType) {
        this.msgType = msgType;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    public ReplayResultConstants.Stat getStat() {
        return stat;
    }

    /**
     * Reported through the ReplayTaskReport interface, and it can still change after construction
     * through setMsgType.
     */
    @Override
    public ReplayResultConstants.MsgType getMsgType() {
        return msgType;
    }

    public String getDatasourceTxId() {
        return datasourceTxId;
    }

    public TaskReport setDatasourceTxId(String datasourceTxId) {
        this.datasourceTxId = datasourceTxId;
        return this;
    }

    public long getDatasourceSpanId() {
        return datasourceSpanId;
    }

    public TaskReport setDatasourceSpanId(long datasourceSpanId) {
        this.datasourceSpanId = datasourceSpanId;
        return this;
    }

    public String getTxId() {
        return txId;
    }

    public TaskReport setTxId(String txId) {
        this.txId = txId;
        return this;
    }

    public long getSpanId() {
        return spanId;
    }

    public TaskReport setSpanId(long spanId) {
        this.spanId = spanId;
        return this;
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

    public long getCommandId() {
        return commandId;
    }

    public void setCommandId(long commandId) {
        this.commandId = commandId;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public long getAcceptedTime() {
        return acceptedTime;
    }

    public void setAcceptedTime(long acceptedTime) {
        this.acceptedTime = acceptedTime;
    }
}
