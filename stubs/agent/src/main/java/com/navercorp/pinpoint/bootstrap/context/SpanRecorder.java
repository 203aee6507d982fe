/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): records the span (the traced request) of a trace.
 */
package com.navercorp.pinpoint.bootstrap.context;

import com.navercorp.pinpoint.bootstrap.context.replay.ReplayCallContext;
import com.navercorp.pinpoint.bootstrap.recorder.ResultRecorder;

public interface SpanRecorder extends FrameRecorder {

    boolean isRoot();

    void recordAcceptorHost(String host);

    void recordParentApplication(String parentApplicationName);

    void recordParentApplication(String parentApplicationName, short parentApplicationType);

    void recordParentRpcName(String parentRpcName);

    void recordConvergenceRpcName(String rpcName);

    ResultRecorder getResultRecorder();

    void setReplayCallContext(ReplayCallContext replayCallContext);
}
