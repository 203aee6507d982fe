/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent):  gives the class being loaded as an InstrumentClass.
 */
package com.navercorp.pinpoint.bootstrap.instrument;

public interface Instrumentor {

    InstrumentClass getInstrumentClass(ClassLoader classLoader, String className, byte[] classfileBuffer);

    boolean exist(ClassLoader classLoader, String className);
}
