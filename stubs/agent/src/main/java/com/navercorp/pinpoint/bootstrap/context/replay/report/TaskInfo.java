/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): one task of a command.
 */
package com.navercorp.pinpoint.bootstrap.context.replay.report;

public interface TaskInfo {

    int getTaskId();

    CommandCreatedInfo getCommandInfo();
}
