/*
 * Turns the replay engine's command lifecycle events into reports for the collector. Each public
 * callback first drops events whose info is not marked for remote reporting. It then builds a
 * CommandInfo with the matching CommandStat, and sendCommandInfo stamps it with this agent's id
 * and start time, converts it to a TReplayCommandReport and hands it to the TCP sender. finish
 * only dispatches: complete results are sent directly and failures go through fail.
 */
package com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.reporter;

import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandCompleteInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandCreatedInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandFailInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandFinishInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandStartInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.report.CommandStatReporter;
import com.navercorp.pinpoint.profiler.sender.TcpDataSender;
import com.navercorp.pinpoint.yittrace.modle.AgentInfo;
import com.navercorp.pinpoint.yittrace.modle.report.CommandInfo;
import com.navercorp.pinpoint.yittrace.modle.report.CommandStat;
import com.navercorp.pinpoint.yittrace.modle.report.suppler.CommandInfoSuppler;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TReplayCommandReport;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.util.CommandInfoUtils;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.util.ReplayCommandReportUtils;

import java.util.Objects;

public class TcpCommandStatReporter  implements CommandStatReporter {


    /**
     * Supplied by the factory, which gives the same sender to every reporter it creates, so
     * command and task reports share one connection.
     */
    private final TcpDataSender tcpDataSender;

    private final AgentInfo agentInfo;

    /**
     * Both arguments are mandatory; a null one fails fast with a NullPointerException carrying the
     * given message.
     */
    public TcpCommandStatReporter(TcpDataSender tcpDataSender,
                                  AgentInfo agentInfo) {
        this.tcpDataSender = Objects.requireNonNull(tcpDataSender,"tcpDataSender not be null");
        this.agentInfo = Objects.requireNonNull(agentInfo,"agentInfo not be null");
    }

    @Override
    public void startCreateTasks(CommandStartInfo startInfo) {
        if (!CommandInfoUtils.isReportRemote(startInfo)){
            // 仅当进行需要发送到Collector时，进行信息上报.
            return;
        }
        // No task count exists yet at this stage; createdTasks reports it once the tasks have been
        // built.
        CommandInfo commandInfo = CommandInfoSuppler.createCommandInfo(startInfo, CommandStat.START_CREATE);
        sendCommandInfo(commandInfo);
    }


    @Override
    public void createdTasks(CommandCreatedInfo createdInfo, int taskCount) {
        if (!CommandInfoUtils.isReportRemote(createdInfo)){
            // 仅当进行需要发送到Collector时，进行信息上报.
            return;
        }
        CommandInfo commandInfo = CommandInfoSuppler.createCommandInfo(createdInfo, taskCount, CommandStat.CREATED);
        sendCommandInfo(commandInfo);
    }


    @Override
    public void finish(CommandFinishInfo finishInfo) {
        if (!CommandInfoUtils.isReportRemote(finishInfo)){
            // 仅当进行需要发送到Collector时，进行信息上报.
            return;
        }
        // A finish info that is neither a complete info nor a fail info produces no report.
        if (finishInfo instanceof CommandCompleteInfo) {
            CommandCompleteInfo completeInfo = (CommandCompleteInfo) finishInfo;
            CommandInfo commandInfo = CommandInfoSuppler.createCommandInfo(completeInfo);
            sendCommandInfo(commandInfo);
        }else if(finishInfo instanceof CommandFailInfo) {
            //fail
            fail((CommandFailInfo) finishInfo);
        }

    }

    @Override
    public void fail(CommandFailInfo failInfo) {
        if (!CommandInfoUtils.isReportRemote(failInfo)){
            // 仅当进行需要发送到Collector时，进行信息上报.
            return;
        }
        CommandInfo commandInfo = CommandInfoSuppler.createCommandInfo(failInfo);
        sendCommandInfo(commandInfo);
    }

    private void sendCommandInfo(CommandInfo commandInfo){
        // 各个字段赋值
        fillAgentInfo(commandInfo);
        TReplayCommandReport commandReport = ReplayCommandReportUtils.buildTReplayCommandReport(commandInfo);
        this.tcpDataSender.send(commandReport);
    }

    private void fillAgentInfo(CommandInfo commandInfo){
        commandInfo.setAgentId(agentInfo.getAgentId());
        commandInfo.setAgentStartTime(agentInfo.getStartTime());
    }

}
