package com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.util;

import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandCreatedInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandFinishInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandStartInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.report.TaskInfo;
import com.navercorp.pinpoint.common.replay.CommandType;

/**
 * Which commands are reported to the remote report server: the Dubbo replays, the ones the
 * replay server's side asks for (see CommandContextUtils.isDubboReplay). Other commands
 * (datasource switches, data prints, JUnit runs) stay with the local reporters.
 */
public class CommandInfoUtils {

    public static boolean isReportRemote(CommandStartInfo startInfo) {
        return startInfo instanceof CommandCreatedInfo && isReportRemote((CommandCreatedInfo) startInfo);
    }

    public static boolean isReportRemote(CommandCreatedInfo createdInfo) {
        return createdInfo != null && createdInfo.getCommandType() == CommandType.DUBBO_REPLAY_COMMAND;
    }

    /**
     * Also takes CommandFailInfo and CommandCompleteInfo.
     */
    public static boolean isReportRemote(CommandFinishInfo finishInfo) {
        return isReportRemote(finishInfo.getCommandInfo());
    }

    public static boolean isReportRemote(TaskInfo taskInfo) {
        return isReportRemote(taskInfo.getCommandInfo());
    }
}
