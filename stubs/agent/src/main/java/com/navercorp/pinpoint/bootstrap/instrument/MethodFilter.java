/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent):  picks methods of an InstrumentClass.
 */
package com.navercorp.pinpoint.bootstrap.instrument;

public interface MethodFilter {

    boolean accept(InstrumentMethod method);
}
