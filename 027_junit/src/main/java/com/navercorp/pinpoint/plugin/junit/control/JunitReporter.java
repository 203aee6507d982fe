/*
 * Static hub that reports one JUnit command and its per-test tasks to the replay reporters. init
 * must run before any other reporting call, because the reporter fields stay null until then;
 * later init calls return without effect. A single shared JunitCommandInfo and completion info
 * serve the whole JVM. Between startTask and taskFinish, each thread keeps its current task
 * context in a ThreadLocal.
 */
package com.navercorp.pinpoint.plugin.junit.control;

import com.navercorp.pinpoint.bootstrap.context.replay.ReplayContext;
import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandStatReporter;
import com.navercorp.pinpoint.bootstrap.context.replay.report.TaskResultReporter;
import com.navercorp.pinpoint.common.replay.TaskResult;
import com.navercorp.pinpoint.plugin.junit.info.JunitCommandCompleteInfo;
import com.navercorp.pinpoint.plugin.junit.info.JunitCommandFailInfo;
import com.navercorp.pinpoint.plugin.junit.info.JunitCommandInfo;
import com.navercorp.pinpoint.plugin.junit.info.JunitTaskContext;

import java.util.concurrent.atomic.AtomicBoolean;

public class JunitReporter {
    private static final String JUNIT_COMMAND_NAME = "JUNIT_TEST";
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);

    private static volatile CommandStatReporter COMMAND_STAT_REPORTER;
    private static volatile TaskResultReporter TASK_RESULT_REPORTER;

    /**
     * Built once for the whole class, with id 1 and both name and command set to JUNIT_TEST, so
     * every report refers to the same command.
     */
    private static final JunitCommandInfo COMMAND_INFO = new JunitCommandInfo(1L, JUNIT_COMMAND_NAME, JUNIT_COMMAND_NAME);
    private static final JunitCommandCompleteInfo COMMAND_COMPLETE_INFO = new JunitCommandCompleteInfo(COMMAND_INFO);

    private static final ThreadLocal<JunitTaskContext> THREAD_LOCAL_TASK_INFO = new ThreadLocal<JunitTaskContext>();

    /**
     * The synchronized method and the flag together ensure the reporters are taken from the first
     * ReplayContext only.
     */
    public static synchronized void init(ReplayContext replayContext) {
        if (INITIALIZED.get()) {
            return;
        }
        COMMAND_STAT_REPORTER = replayContext.getCommandStatReporter();
        TASK_RESULT_REPORTER = replayContext.getTaskResultReporter();

        INITIALIZED.set(true);
    }

    public static JunitCommandInfo getCommandInfo() {
        return COMMAND_INFO;
    }

    public static JunitCommandCompleteInfo getCommandCompleteInfo() {
        return COMMAND_COMPLETE_INFO;
    }

    public static void startCommand() {
        COMMAND_STAT_REPORTER.startCreateTasks(COMMAND_INFO);
    }

    public static void commandCreatedTasks() {
        // The count is read from the command info's counter, which only JunitCommandInfo.inc
        // advances; this method does not add tasks itself.
        COMMAND_STAT_REPORTER.createdTasks(COMMAND_INFO, COMMAND_INFO.getTaskCount());
    }

    public static void commandFinish() {
        // The live counter is copied into the completion record just before reporting, so the
        // finish report carries the task count at that moment.
        COMMAND_COMPLETE_INFO.setTaskCount(COMMAND_INFO.getTaskCount());
        COMMAND_STAT_REPORTER.finish(COMMAND_COMPLETE_INFO);
    }

    public static void commandFail(String msg, Throwable ex) {
        // Each call builds a new fail record, so concurrent failures do not overwrite each other's
        // message or exception.
        JunitCommandFailInfo junitCommandFailInfo = new JunitCommandFailInfo(COMMAND_INFO);
        junitCommandFailInfo.setMessage(msg);
        junitCommandFailInfo.setEx(ex);
        COMMAND_STAT_REPORTER.fail(junitCommandFailInfo);
    }

    /**
     * Creates the task context, binds it to the current thread and reports the task start.
     */
    public static JunitTaskContext startTask(int taskId) {
        JunitTaskContext junitTaskContext = new JunitTaskContext(taskId, COMMAND_INFO, TASK_RESULT_REPORTER);
        THREAD_LOCAL_TASK_INFO.set(junitTaskContext);
        TASK_RESULT_REPORTER.startTask(junitTaskContext);

        return junitTaskContext;
    }

    /**
     * Must run on the thread that called startTask; on any other thread get returns null, and that
     * null is passed on to finish.
     */
    public static JunitTaskContext taskFinish(TaskResult taskResult) {
        final JunitTaskContext junitTaskContext = THREAD_LOCAL_TASK_INFO.get();
        // Removing the context keeps a reused pooled thread from carrying this test's context into
        // the next one.
        THREAD_LOCAL_TASK_INFO.remove();
        TASK_RESULT_REPORTER.finish(junitTaskContext, taskResult);
        return junitTaskContext;
    }

}
