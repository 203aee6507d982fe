package com.navercorp.pinpoint.common.replay;

/**
 * Result of one task or one replayed call: its message type, a message or throwable, and the ids
 * of the recorded data it was replayed from.
 */
public class TaskResult {

    private final ReplayResultConstants.MsgType msgType;
    private final String msg;
    private final Throwable throwable;
    private String datasourceTxId;
    private long datasourceSpanId;
    private Object jsonMsg;

    private TaskResult(ReplayResultConstants.MsgType msgType, String msg, Throwable throwable) {
        this.msgType = msgType;
        this.msg = msg;
        this.throwable = throwable;
    }

    public static TaskResult newNormalResult(String msg) {
        return new TaskResult(ReplayResultConstants.MsgType.NORMAL, msg, null);
    }

    public static TaskResult newFail(ReplayResultConstants.MsgType msgType, String msg) {
        return newFail(msgType, msg, null);
    }

    public static TaskResult newFail(ReplayResultConstants.MsgType msgType, String msg, Throwable throwable) {
        return new TaskResult(msgType, msg, throwable);
    }

    public ReplayResultConstants.MsgType getMsgType() {
        return msgType;
    }

    public String getMsg() {
        return msg;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public String getDatasourceTxId() {
        return datasourceTxId;
    }

    public TaskResult setDatasourceTxId(String datasourceTxId) {
        this.datasourceTxId = datasourceTxId;
        return this;
    }

    public long getDatasourceSpanId() {
        return datasourceSpanId;
    }

    public TaskResult setDatasourceSpanId(long datasourceSpanId) {
        this.datasourceSpanId = datasourceSpanId;
        return this;
    }

    /**
     * A payload that the report writes as JSON in place of the message.
     */
    public Object getJsonMsg() {
        return jsonMsg;
    }

    public TaskResult setJsonMsg(Object jsonMsg) {
        this.jsonMsg = jsonMsg;
        return this;
    }
}
