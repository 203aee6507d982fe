/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the replay state of the agent: its datasource,
 * the commands plug-ins register, the call contexts of replayed requests and the reporters.
 */
package com.navercorp.pinpoint.bootstrap.context.replay;

import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandStatReporter;
import com.navercorp.pinpoint.bootstrap.context.replay.report.TaskResultReporter;
import com.navercorp.pinpoint.common.replay.CommandListener;
import com.navercorp.pinpoint.common.replay.ReplayFilter;

public interface ReplayContext {

    /** true when replay is enabled and there is a datasource to replay from */
    boolean isReplaying();

    ReplayDatasource getReplayDatasource();

    /** what a replay interceptor returns for a recorded null (the method then returns null) */
    Object nullReturn();

    ReplayCallContext newReplayCallContext();

    ReplayCallContext getReplayCallContext(Long id, boolean removeAfter);

    void register(CommandListener commandListener);

    void deregister(CommandListener commandListener);

    CommandListener getCommandListener(String name);

    CommandStatReporter getCommandStatReporter();

    TaskResultReporter getTaskResultReporter();

    /** the filter of calls to replay; null replays all */
    ReplayFilter getReplayFilter();

    void setReplayFilter(ReplayFilter replayFilter);
}
