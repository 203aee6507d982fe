/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the end of a command.
 */
package com.navercorp.pinpoint.bootstrap.context.replay.report;

public interface CommandFinishInfo {

    CommandCreatedInfo getCommandInfo();

    Throwable getEx();
}
