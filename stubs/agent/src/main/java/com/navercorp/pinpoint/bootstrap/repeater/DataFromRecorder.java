/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): notes on the trace where a replayed result came
 * from.
 */
package com.navercorp.pinpoint.bootstrap.repeater;

import com.navercorp.pinpoint.bootstrap.context.Trace;

public interface DataFromRecorder {

    void recordDataFrom(Trace trace, String msg);
}
