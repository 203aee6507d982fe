/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): a command as it starts creating its tasks.
 */
package com.navercorp.pinpoint.bootstrap.context.replay.report;

public interface CommandStartInfo {

    long getId();

    String getName();

    String getCommand();

    long getCreateTime();
}
