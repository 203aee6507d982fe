/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the replay state of one replayed request: the
 * recorded data it replays and where its reports go.
 */
package com.navercorp.pinpoint.bootstrap.context.replay;

import com.navercorp.pinpoint.common.replay.TaskContext;
import com.navercorp.pinpoint.common.replay.TaskResult;

public interface ReplayCallContext {

    long getId();

    ReplayData getReplayData();

    void setReplayData(ReplayData replayData);

    void setTxId(String txId);

    void setSpanId(long spanId);

    void setTaskContext(TaskContext taskContext);

    void replayReport(TaskResult taskResult);
}
