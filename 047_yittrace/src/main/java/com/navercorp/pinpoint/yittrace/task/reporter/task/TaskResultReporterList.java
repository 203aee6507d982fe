/*
 * Implements the runtime TaskResultReporter, so ReplayControllerTask and others can report through
 * it as if it were one reporter. The ReplayTaskContext is passed on as the host's TaskInfo, and a
 * reporter that is itself a runtime TaskResultReporter gets it back through the cast in its
 * default methods. The reporters sit in a CopyOnWriteArrayList, so each loop walks a snapshot and
 * an add() during a report does not affect it.
 */
package com.navercorp.pinpoint.yittrace.task.reporter.task;

import com.navercorp.pinpoint.common.replay.ReplayTaskReport;
import com.navercorp.pinpoint.common.replay.TaskResult;
import com.navercorp.pinpoint.yittrace.context.ReplayTaskContext;
import com.navercorp.pinpoint.yittrace.task.reporter.TaskResultReporter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes each task event to every host reporter added. One reporter's failure is logged and does
 * not keep the event from the others.
 */
public class TaskResultReporterList implements TaskResultReporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(TaskResultReporterList.class);

    /**
     * Reporters can only be added; nothing removes them.
     */
    private final List<com.navercorp.pinpoint.bootstrap.context.replay.report.TaskResultReporter> reporters = new CopyOnWriteArrayList<>();

    /**
     * null is skipped: a ReplayReporterFactory returns null when its reporting is off.
     */
    public void add(com.navercorp.pinpoint.bootstrap.context.replay.report.TaskResultReporter reporter) {
        if (reporter != null) {
            reporters.add(reporter);
        }
    }

    @Override
    public void startTask(ReplayTaskContext replayTaskContext) {
        for (com.navercorp.pinpoint.bootstrap.context.replay.report.TaskResultReporter reporter : reporters) {
            try {
                // Only RuntimeException is caught, so an Error still ends the loop and skips the
                // rest.
                reporter.startTask(replayTaskContext);
            } catch (RuntimeException e) {
                LOGGER.warn("report startTask to {} error", reporter, e);
            }
        }
    }

    @Override
    public void finish(ReplayTaskContext replayTaskContext, TaskResult taskResult) {
        for (com.navercorp.pinpoint.bootstrap.context.replay.report.TaskResultReporter reporter : reporters) {
            try {
                // Each reporter gets the same TaskResult object.
                reporter.finish(replayTaskContext, taskResult);
            } catch (RuntimeException e) {
                LOGGER.warn("report finish to {} error", reporter, e);
            }
        }
    }

    @Override
    public void replayReport(ReplayTaskContext replayTaskContext, ReplayTaskReport taskReport) {
        for (com.navercorp.pinpoint.bootstrap.context.replay.report.TaskResultReporter reporter : reporters) {
            try {
                // replayReport is fanned out the same way, so a task's replay reports reach every
                // reporter that also gets its start and finish.
                reporter.replayReport(replayTaskContext, taskReport);
            } catch (RuntimeException e) {
                LOGGER.warn("report replayReport to {} error", reporter, e);
            }
        }
    }
}
