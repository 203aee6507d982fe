/*
 * Implements the runtime CommandStatReporter, so one instance can be handed anywhere a single
 * reporter is expected. The list is a CopyOnWriteArrayList, so each loop walks a snapshot and an
 * add() made during a report does not disturb it. Reporters can only be added; none is ever
 * removed.
 */
package com.navercorp.pinpoint.yittrace.task.reporter.command;

import com.navercorp.pinpoint.yittrace.task.CommandContext;
import com.navercorp.pinpoint.yittrace.task.reporter.CommandStatReporter;
import com.navercorp.pinpoint.yittrace.task.result.FailResult;
import com.navercorp.pinpoint.yittrace.task.result.FinishResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes each command event to every host reporter added. One reporter's failure is logged and
 * does not keep the event from the others.
 */
public class CommandStatReporterList implements CommandStatReporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommandStatReporterList.class);

    /**
     * Holds host reporters. A reporter that is also a runtime CommandStatReporter gets the
     * CommandContext or FinishResult back through the cast in its default methods.
     */
    private final List<com.navercorp.pinpoint.bootstrap.context.replay.report.CommandStatReporter> reporters = new CopyOnWriteArrayList<>();

    /**
     * null is skipped: a ReplayReporterFactory returns null when its reporting is off.
     */
    public void add(com.navercorp.pinpoint.bootstrap.context.replay.report.CommandStatReporter reporter) {
        if (reporter != null) {
            reporters.add(reporter);
        }
    }

    @Override
    public void startCreateTasks(CommandContext command) {
        // The CommandContext is passed as the host's CommandStartInfo.
        for (com.navercorp.pinpoint.bootstrap.context.replay.report.CommandStatReporter reporter : reporters) {
            try {
                reporter.startCreateTasks(command);
            } catch (RuntimeException e) {
                // Only RuntimeException is caught; an Error still ends the loop and skips the
                // remaining reporters.
                LOGGER.warn("report startCreateTasks to {} error", reporter, e);
            }
        }
    }

    @Override
    public void createdTasks(CommandContext command, int taskCount) {
        for (com.navercorp.pinpoint.bootstrap.context.replay.report.CommandStatReporter reporter : reporters) {
            try {
                reporter.createdTasks(command, taskCount);
            } catch (RuntimeException e) {
                LOGGER.warn("report createdTasks to {} error", reporter, e);
            }
        }
    }

    @Override
    public void finish(FinishResult result) {
        // A FailResult given here reaches each reporter through finish, not fail;
        // ReplayControllerTask reports its failures this way.
        for (com.navercorp.pinpoint.bootstrap.context.replay.report.CommandStatReporter reporter : reporters) {
            try {
                reporter.finish(result);
            } catch (RuntimeException e) {
                LOGGER.warn("report finish to {} error", reporter, e);
            }
        }
    }

    /**
     * Not an override: it overloads the host fail(CommandFailInfo) for FailResult arguments and
     * calls each reporter's host fail.
     */
    public void fail(FailResult result) {
        for (com.navercorp.pinpoint.bootstrap.context.replay.report.CommandStatReporter reporter : reporters) {
            try {
                reporter.fail(result);
            } catch (RuntimeException e) {
                LOGGER.warn("report fail to {} error", reporter, e);
            }
        }
    }
}
