/*
 * Builds CommandInfo report records from a command's lifecycle events: started, created with a
 * task count, completed, or failed. Every path funnels into the CommandStartInfo overload. That
 * overload copies the identity fields and stamps the log time. The complete and fail overloads
 * then choose a CommandStat and attach a message and counters.
 */
package com.navercorp.pinpoint.yittrace.modle.report.suppler;

import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandCompleteInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandCreatedInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandFailInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandStartInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.report.TaskResultReporter;
import com.navercorp.pinpoint.yittrace.modle.report.CommandInfo;
import com.navercorp.pinpoint.yittrace.modle.report.CommandStat;
import com.navercorp.pinpoint.yittrace.task.CommandContext;
import com.navercorp.pinpoint.yittrace.task.reporter.task.LastTaskFailMsgSupplier;

public class CommandInfoSuppler  {

    /**
     * Id, name, command text and create time come from the event. commandLogTime is the wall clock
     * at this call, not a time carried by the event.
     */
    public static CommandInfo createCommandInfo(CommandStartInfo command, CommandStat stat) {
        CommandInfo commandInfo = new CommandInfo();
        commandInfo.setId(command.getId());
        commandInfo.setCommandName(command.getName());
        commandInfo.setCommand(command.getCommand());
        commandInfo.setStat(stat);
        commandInfo.setCreateTime(command.getCreateTime());
        commandInfo.setCommandLogTime(System.currentTimeMillis());
        return commandInfo;
    }

    /**
     * The two-argument call binds to the CommandStartInfo overload, so a created event gets the
     * same base fields plus the task count.
     */
    public static CommandInfo createCommandInfo(CommandCreatedInfo command, int taskCount, CommandStat stat) {
        CommandInfo commandInfo = createCommandInfo(command, stat);
        commandInfo.setTaskCount(taskCount);
        return commandInfo;
    }

    /**
     * Status is chosen in priority order: a throwable wins over all tasks failing, which wins over
     * FINISH. For example, with no throwable, 3 tasks and 3 fails give FAIL, while 3 tasks and 2
     * fails give FINISH.
     */
    public static CommandInfo createCommandInfo(CommandCompleteInfo completeResult) {
        CommandInfo commandInfo = null;
        if (completeResult.getEx() != null) {
            commandInfo = failThrow(completeResult);
        } else if (isAllTaskFail(completeResult)) {
            commandInfo = allTaskFail(completeResult);
        } else {
            commandInfo = createCommandInfo(completeResult.getCommandInfo(), CommandStat.FINISH);
        }
        // The counters are copied after the branch, so they appear on FAIL reports as well as on
        // FINISH ones.
        commandInfo.setFailCount(completeResult.getFailCount());
        commandInfo.setStartedRunCount(completeResult.getStartedRunCount());
        commandInfo.setTaskCount(completeResult.getTaskCount());
        commandInfo.setCompleteCount(completeResult.getCompleteCount());
        return commandInfo;
    }


    /**
     * The taskCount > 0 guard keeps a command with zero tasks from counting as all-failed. Without
     * it, 0 fails == 0 tasks would be true, so a 0/0 command would report FAIL; with the guard it
     * reports FINISH.
     */
    private static boolean isAllTaskFail(CommandCompleteInfo completeResult) {
        return completeResult.getTaskCount() > 0 && completeResult.getFailCount() == completeResult.getTaskCount();
    }

    /**
     * Marks the command FAIL with a message that names the command and appends the last task
     * failure text, which may be empty.
     */
    private static CommandInfo allTaskFail(CommandCompleteInfo completeResult) {
        CommandInfo commandInfo = createCommandInfo(completeResult.getCommandInfo(), CommandStat.FAIL);
        final CommandCreatedInfo command = completeResult.getCommandInfo();
        final String message = String.format("all task fail commandId(%s) command(%s) lastTaskMsg: %s",
                command.getId(), command.getCommand(), getLastFailMessage(completeResult));
        commandInfo.setMessage(message);
        return commandInfo;
    }

    /**
     * The text is only available when the created info is a CommandContext whose reporter
     * implements LastTaskFailMsgSupplier. In every other case it returns an empty string, so
     * nothing follows "lastTaskMsg: ".
     */
    private static String getLastFailMessage(CommandCompleteInfo completeResult) {
        CommandCreatedInfo createdInfoSuppler = completeResult.getCommandInfo();
        if (!(createdInfoSuppler instanceof CommandContext)) {
            return "";
        }
        TaskResultReporter resultReporter = ((CommandContext) createdInfoSuppler).getTaskResultReporter();
        if (resultReporter instanceof LastTaskFailMsgSupplier) {
            return ((LastTaskFailMsgSupplier) resultReporter).getLastFailMessage();
        }
        return "";
    }


    /**
     * The message records the throwable's class name and its message. A null message is rendered
     * by String.format as "null".
     */
    private static CommandInfo failThrow(CommandCompleteInfo completeResult) {
        CommandInfo commandInfo = createCommandInfo(completeResult.getCommandInfo(), CommandStat.FAIL);
        Throwable throwable = completeResult.getEx();
        commandInfo.setMessage(String.format("Throwable(%s).msg:%s",
                throwable.getClass().getName(), throwable.getMessage()));
        return commandInfo;
    }


    /**
     * Unlike the complete overload, this one sets no task counters, only FAIL status and a message
     * built from the fail info's command.
     */
    public static CommandInfo createCommandInfo(CommandFailInfo failResult) {
        CommandCreatedInfo command = failResult.getCommandInfo();

        String message = null;
        // With a throwable, its class name and message are appended after the fail message;
        // otherwise only id, command and fail message are written.
        if (failResult.getEx() != null) {
            Throwable throwable = failResult.getEx();
            message = String.format("fail commandId(%s) command(%s) msg:%s Throwable(%s).msg:%s",
                    command.getId(), command.getCommand(), failResult.getMessage(),
                    throwable.getClass().getName(), throwable.getMessage());
        } else {
            message = String.format("fail commandId(%s) command(%s) msg:%s ",
                    command.getId(), command.getCommand(), failResult.getMessage());
        }
        CommandInfo commandInfo = createCommandInfo(command, CommandStat.FAIL);
        commandInfo.setMessage(message);
        return commandInfo;
    }

}
