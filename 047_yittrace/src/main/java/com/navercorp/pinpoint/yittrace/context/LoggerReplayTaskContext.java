/*
 * A singleton ReplayTaskContext with no command behind it, used as the fallback report target. It
 * overrides getPathDataSupplier and replayReport, which in the parent read from the command.
 * Reports go to LoggerTaskResultReporter, and path lookups return an empty list.
 */
package com.navercorp.pinpoint.yittrace.context;

import com.navercorp.pinpoint.bootstrap.context.replay.report.TaskResultReporter;
import com.navercorp.pinpoint.common.replay.ReplayTaskReport;
import com.navercorp.pinpoint.yittrace.task.reporter.task.LoggerTaskResultReporter;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggerReplayTaskContext extends ReplayTaskContext {
    private static final LoggerReplayTaskContext INSTANCE = new LoggerReplayTaskContext();
    private static final Logger LOGGER = LoggerFactory.getLogger(LoggerReplayTaskContext.class);
    private final TaskResultReporter taskResultReporter = LoggerTaskResultReporter.getINSTANCE();

    /**
     * Returns an empty list for any path.
     */
    private Function<String, List<String>> emptyPathDataSupplier = s -> Collections.emptyList();

    private LoggerReplayTaskContext() {
        // no command behind this context
        super(Integer.MIN_VALUE, null);
    }

    public static LoggerReplayTaskContext getINSTANCE() {
        return INSTANCE;
    }

    @Override
    public Function<String, List<String>> getPathDataSupplier() {
        // Logs a warning on each call, since no command supplies path data here.
        LOGGER.warn("empty getPathDataSupplier");
        return emptyPathDataSupplier;
    }


    @Override
    public void replayReport(ReplayTaskReport taskReport) {
        // Goes straight to the logger reporter and skips the parent's reporter lookup on the
        // command.
        taskResultReporter.replayReport(this, taskReport);
    }
}
