/*
 * Thin static front for CommandInfoSuppler: each overload forwards its arguments unchanged to the
 * matching overload there and returns the CommandInfo it builds, with no logic or checks of its
 * own.
 */
package com.navercorp.pinpoint.yittrace.modle.report;

import com.navercorp.pinpoint.yittrace.modle.report.suppler.CommandInfoSuppler;
import com.navercorp.pinpoint.yittrace.task.CommandContext;
import com.navercorp.pinpoint.yittrace.task.result.CompleteResult;
import com.navercorp.pinpoint.yittrace.task.result.FailResult;

/**
 * CommandInfoSuppler's snapshots, for the runtime's own command and result types.
 */
public class CommandInfoUtils {

    public static CommandInfo createCommandInfo(CommandContext command, CommandStat stat) {
        return CommandInfoSuppler.createCommandInfo(command, stat);
    }

    /**
     * Same as the two-argument form, but also passes the task count through.
     */
    public static CommandInfo createCommandInfo(CommandContext command, int taskCount, CommandStat stat) {
        return CommandInfoSuppler.createCommandInfo(command, taskCount, stat);
    }

    public static CommandInfo createCommandInfo(CompleteResult completeResult) {
        return CommandInfoSuppler.createCommandInfo(completeResult);
    }

    /**
     * Failure results have their own overload, separate from the CompleteResult one.
     */
    public static CommandInfo createCommandInfo(FailResult failResult) {
        return CommandInfoSuppler.createCommandInfo(failResult);
    }
}
