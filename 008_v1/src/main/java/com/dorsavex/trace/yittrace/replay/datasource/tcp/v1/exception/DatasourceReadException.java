/*
 * Exception for failures reading a replay datasource; every constructor tags it with the
 * FAIL_DATASOURCE_READ_EXCEPTION message type, and a factory builds one from an optional prefix
 * and a cause.
 */
package com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.exception;

import com.navercorp.pinpoint.common.replay.ReplayException;
import com.navercorp.pinpoint.common.replay.ReplayResultConstants;

public class DatasourceReadException extends ReplayException {
    public DatasourceReadException(String message) {
        super(message, ReplayResultConstants.MsgType.FAIL_DATASOURCE_READ_EXCEPTION);
    }

    public DatasourceReadException(Throwable cause) {
        super(cause, ReplayResultConstants.MsgType.FAIL_DATASOURCE_READ_EXCEPTION);
    }

    public DatasourceReadException(String message, Throwable cause) {
        super(message, cause, ReplayResultConstants.MsgType.FAIL_DATASOURCE_READ_EXCEPTION);
    }

    public static DatasourceReadException buildException(String exceptionMessage, Throwable cause) {
        // Without a prefix, the cause-only constructor is used.
        if (exceptionMessage == null) {
            return new DatasourceReadException(cause);
        }
        // The prefix is joined to the cause's message with no separator, so "read: " and "timeout"
        // give "read: timeout".
        return new DatasourceReadException(exceptionMessage + cause.getMessage(), cause);
    }

}
