/*
 * Replay exception for failures while reading a datasource; every constructor tags it with MsgType
 * FAIL_DATASOURCE_READ_EXCEPTION.
 */
package com.dorsavex.trace.yittrace.replay.datasource.exception;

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

    /**
     * A null message wraps the cause alone. Otherwise the cause's message is appended with no
     * separator: "read failed: " and "timeout" give "read failed: timeout". cause must be non-null
     * when a message is given.
     */
    public static DatasourceReadException buildException(String message, Throwable cause) {

        if (message == null) {
            return new DatasourceReadException(cause);
        }
        return new DatasourceReadException(message + cause.getMessage(), cause);
    }

}
