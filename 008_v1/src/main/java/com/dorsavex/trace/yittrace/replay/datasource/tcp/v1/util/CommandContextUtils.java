/*
 * Decides whether a replay task is a Dubbo replay by checking its command's type; the task-context
 * overload takes the command out and passes it to the command overload.
 */
package com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.util;

import com.navercorp.pinpoint.common.replay.CommandType;
import com.navercorp.pinpoint.yittrace.context.ReplayTaskContext;
import com.navercorp.pinpoint.yittrace.task.CommandContext;

public class CommandContextUtils {

    public static boolean isDubboReplay(ReplayTaskContext context) {
        return isDubboReplay(context.getCommand());
    }

    public static boolean isDubboReplay(CommandContext commandContext) {
        CommandType commandType = commandContext.getCommandType();
        // A command with no type set counts as not Dubbo and returns false.
        if (commandType != null && commandType == CommandType.DUBBO_REPLAY_COMMAND) {
            return true;
        }
        return false;
    }

}
