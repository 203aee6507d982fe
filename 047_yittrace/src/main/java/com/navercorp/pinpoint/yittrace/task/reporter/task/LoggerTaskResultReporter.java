/*
 * Logs task starts, finishes and replay reports together with the task id. A result or report that
 * TaskMsgCodeUrilts judges an error is logged at warn, anything else at info. One shared instance
 * serves all callers.
 */
package com.navercorp.pinpoint.yittrace.task.reporter.task;

import com.navercorp.pinpoint.bootstrap.context.replay.report.TaskInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.report.TaskResultReporter;
import com.navercorp.pinpoint.common.replay.ReplayTaskReport;
import com.navercorp.pinpoint.common.replay.TaskResult;
import com.navercorp.pinpoint.yittrace.modle.report.TaskReport;
import com.navercorp.pinpoint.yittrace.util.TaskMsgCodeUrilts;
import com.navercorp.pinpoint.yittrace.util.TaskResultUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes task results and replay reports to the log, for calls that belong to no command.
 */
public class LoggerTaskResultReporter implements TaskResultReporter {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoggerTaskResultReporter.class);
    /**
     * Created eagerly; the class has no instance fields, so the single instance can be shared
     * across threads.
     */
    private static final LoggerTaskResultReporter INSTANCE = new LoggerTaskResultReporter();

    public static LoggerTaskResultReporter getINSTANCE() {
        return INSTANCE;
    }

    @Override
    public void startTask(TaskInfo taskInfo) {
        // Only the task id is logged; the rest of the TaskInfo is not read.
        LOGGER.info("start task({})", taskInfo.getTaskId());
    }

    @Override
    public void finish(TaskInfo taskInfo, TaskResult taskResult) {
        // The error check picks only the log level; both branches log the same text built by
        // TaskResultUtils.
        if (TaskMsgCodeUrilts.isError(taskResult)) {
            LOGGER.warn("task({}) fail {}", taskInfo.getTaskId(), TaskResultUtils.buildTaskResultInfo(taskResult));
        } else {
            LOGGER.info("task({}) finish {}", taskInfo.getTaskId(), TaskResultUtils.buildTaskResultInfo(taskResult));
        }
    }

    @Override
    public void replayReport(TaskInfo taskInfo, ReplayTaskReport taskReport) {
        if (TaskMsgCodeUrilts.isError(taskReport)) {
            LOGGER.warn("task({}) replay report {}: {}", taskInfo.getTaskId(), taskReport.getMsgType(), message(taskReport));
        } else {
            LOGGER.info("task({}) replay report {}: {}", taskInfo.getTaskId(), taskReport.getMsgType(), message(taskReport));
        }
    }

    /**
     * A TaskReport contributes just its msg field; any other ReplayTaskReport is logged through
     * its toString().
     */
    private static String message(ReplayTaskReport taskReport) {
        if (taskReport instanceof TaskReport) {
            return ((TaskReport) taskReport).getMsg();
        }
        return String.valueOf(taskReport);
    }
}
