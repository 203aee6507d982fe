/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): decides whether a value is recorded as it is.
 */
package com.navercorp.pinpoint.bootstrap.recorder;

public interface RecordFilter {

    boolean isRecord(Object value);
}
