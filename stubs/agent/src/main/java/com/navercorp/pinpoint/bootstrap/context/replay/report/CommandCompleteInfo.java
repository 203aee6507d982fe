/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): a command whose tasks ran, with their counts.
 * The setter and the counters are for reporters that count as they go; a finished, fixed result
 * does not support them.
 */
package com.navercorp.pinpoint.bootstrap.context.replay.report;

public interface CommandCompleteInfo extends CommandFinishInfo {

    int getTaskCount();

    int getStartedRunCount();

    int getCompleteCount();

    int getFailCount();

    default void setTaskCount(int taskCount) {
        throw new UnsupportedOperationException("setTaskCount");
    }

    default void incStartedRunCount() {
        throw new UnsupportedOperationException("incStartedRunCount");
    }

    default void incCompleteCount() {
        throw new UnsupportedOperationException("incCompleteCount");
    }

    default void incFailCount() {
        throw new UnsupportedOperationException("incFailCount");
    }
}
