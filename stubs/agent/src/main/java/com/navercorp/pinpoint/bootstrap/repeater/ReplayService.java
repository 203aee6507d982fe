/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): answers a replayed call from recorded data.
 */
package com.navercorp.pinpoint.bootstrap.repeater;

import com.navercorp.pinpoint.bootstrap.context.replay.ReplayCallContext;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayEvent;
import com.navercorp.pinpoint.bootstrap.interceptor.replay.ThrowThrowable;

public interface ReplayService {

    Object replay(YitEventRepeater yitEventRepeater) throws Throwable;

    /** the value a found event gives back: its recorded result, as recorded */
    default Object castTo(ReplayEvent replayEvent, MethodInfo methodInfo, ReplayCallContext replayCallContext) throws ThrowThrowable {
        return replayEvent.getApiResult();
    }
}
