/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): receives the life-cycle of commands.
 */
package com.navercorp.pinpoint.bootstrap.context.replay.report;

public interface CommandStatReporter {

    void startCreateTasks(CommandStartInfo command);

    void createdTasks(CommandCreatedInfo command, int taskCount);

    void finish(CommandFinishInfo finishInfo);

    void fail(CommandFailInfo failInfo);
}
