package com.navercorp.pinpoint.common.replay;

/**
 * A replay failure that carries the message type it is reported with.
 */
public class ReplayException extends RuntimeException {

    private final ReplayResultConstants.MsgType msgType;

    public ReplayException(String message, ReplayResultConstants.MsgType msgType) {
        super(message);
        this.msgType = msgType;
    }

    public ReplayException(Throwable cause, ReplayResultConstants.MsgType msgType) {
        super(cause);
        this.msgType = msgType;
    }

    public ReplayException(String message, Throwable cause, ReplayResultConstants.MsgType msgType) {
        super(message, cause);
        this.msgType = msgType;
    }

    public ReplayResultConstants.MsgType getMsgType() {
        return msgType;
    }
}
