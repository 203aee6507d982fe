/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): a command that failed as a whole.
 */
package com.navercorp.pinpoint.bootstrap.context.replay.report;

public interface CommandFailInfo extends CommandFinishInfo {

    String getMessage();
}
