/*
 * Treats any task result or task report whose MsgType is not NORMAL as an error.
 */
package com.navercorp.pinpoint.yittrace.util;

import com.navercorp.pinpoint.common.replay.ReplayResultConstants;
import com.navercorp.pinpoint.common.replay.ReplayTaskReport;
import com.navercorp.pinpoint.common.replay.TaskResult;

public class TaskMsgCodeUrilts {

    public static boolean isError(TaskResult taskResult) {
        return isError(taskResult.getMsgType());
    }

    /**
     * A null msgType also compares unequal to NORMAL and so counts as an error.
     */
    private static boolean isError(ReplayResultConstants.MsgType msgType) {
        return msgType != ReplayResultConstants.MsgType.NORMAL;
    }

    public static boolean isError(ReplayTaskReport taskReport) {
        return isError(taskReport.getMsgType());
    }

}
