package com.navercorp.pinpoint.yittrace.task.reporter;

import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandCreatedInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandFailInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandFinishInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandStartInfo;
import com.navercorp.pinpoint.yittrace.task.CommandContext;
import com.navercorp.pinpoint.yittrace.task.result.FailResult;
import com.navercorp.pinpoint.yittrace.task.result.FinishResult;

/**
 * The command reporter of the replay runtime, typed with its own command and result classes.
 * It is a host reporter as well, so a CommandContext can hold it: the host calls come with the
 * CommandContext and FinishResult objects of this runtime and are passed on as those.
 */
public interface CommandStatReporter extends com.navercorp.pinpoint.bootstrap.context.replay.report.CommandStatReporter {

    void startCreateTasks(CommandContext command);

    void createdTasks(CommandContext command, int taskCount);

    void finish(FinishResult result);

    @Override
    default void startCreateTasks(CommandStartInfo command) {
        startCreateTasks((CommandContext) command);
    }

    @Override
    default void createdTasks(CommandCreatedInfo command, int taskCount) {
        createdTasks((CommandContext) command, taskCount);
    }

    @Override
    default void finish(CommandFinishInfo finishInfo) {
        finish((FinishResult) finishInfo);
    }

    @Override
    default void fail(CommandFailInfo failInfo) {
        finish((FailResult) failInfo);
    }
}
