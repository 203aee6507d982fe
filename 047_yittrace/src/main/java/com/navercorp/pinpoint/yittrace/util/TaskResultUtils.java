/*
 * Formats TaskResult details into log text and builds failure TaskResults tagged with a run-error
 * or format-error MsgType.
 */
package com.navercorp.pinpoint.yittrace.util;

import com.navercorp.pinpoint.common.buffer.ThreadLocalStringBuilder;
import com.navercorp.pinpoint.common.replay.ReplayResultConstants;
import com.navercorp.pinpoint.common.replay.TaskResult;
import com.navercorp.pinpoint.common.util.StringUtils;

public class TaskResultUtils {
    /**
     * Combines the datasource ids with getMsg(msg, throwable), giving text shaped like
     * datasourceTxId(t1), datasourceSpanId(42), TaskResult.msg(boom)
     * throwable(java.lang.IllegalStateException).msg:bad.
     */
    public static String buildTaskResultInfo(TaskResult taskResult) {
        return ThreadLocalStringBuilder.defaultToString("datasourceTxId(", taskResult.getDatasourceTxId(),
                "), datasourceSpanId(", Long.toString(taskResult.getDatasourceSpanId()), "), TaskResult.", getMsg(taskResult.getMsg(), taskResult.getThrowable()));
    }

    public static String getMsg(String msg, Throwable throwable) {
        String throwableClassName = null;
        String throwableMsg = null;

        // Without a throwable, both its class name and its message stay null and are passed on as
        // null.
        if (throwable != null) {
            throwableClassName = throwable.getClass().getName();
            throwableMsg = throwable.getMessage();
        }

        return ThreadLocalStringBuilder.defaultToString("msg(", msg, ") ",
                "throwable(", throwableClassName, ").msg:", throwableMsg);
    }

    /**
     * Unlike the two-argument overload, this returns only the raw message, with an empty string in
     * place of null.
     */
    public static String getMsg(TaskResult taskResult) {
        return StringUtils.defaultString(taskResult.getMsg(), "");
    }

    /**
     * Run failures and format failures differ only in the MsgType passed to TaskResult.newFail.
     */
    public static TaskResult newCommandRunFail(String msg, Throwable throwable) {
        return TaskResult.newFail(ReplayResultConstants.MsgType.FAIL_COMMAND_RUN_ERROR, msg, throwable);
    }

    public static TaskResult newCommandFormatFail(String msg) {
        return newCommandFormatFail(msg, null);
    }

    public static TaskResult newCommandFormatFail(String msg, Throwable throwable) {
        return TaskResult.newFail(ReplayResultConstants.MsgType.FAIL_COMMAND_FORMAT_ERROR, msg, throwable);
    }


}
