/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): a command whose tasks are created.
 */
package com.navercorp.pinpoint.bootstrap.context.replay.report;

import com.navercorp.pinpoint.common.replay.CommandType;

public interface CommandCreatedInfo extends CommandStartInfo {

    CommandType getCommandType();
}
