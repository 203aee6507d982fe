/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the JVM instrumentation the agent was started with.
 */
package com.navercorp.pinpoint.bootstrap.instrument;

import java.lang.instrument.Instrumentation;

public class InstrumentContext {

    private final Instrumentation instrumentation;

    public InstrumentContext(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    public Instrumentation getInstrumentation() {
        return instrumentation;
    }
}
