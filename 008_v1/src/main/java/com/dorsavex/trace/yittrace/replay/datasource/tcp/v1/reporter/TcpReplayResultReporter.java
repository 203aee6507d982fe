/*
 * Reports the progress of single replay tasks to the collector over TCP. Each callback skips tasks
 * that are not flagged for remote reporting and builds a TReplayReportData. It tags that data with
 * a stat code for started, finished or report, adds the command, task and agent identifiers, and
 * sends it through the sender shared with the command reporter.
 */
package com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.reporter;

import com.navercorp.pinpoint.bootstrap.context.replay.report.TaskInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.report.TaskResultReporter;
import com.navercorp.pinpoint.common.replay.ReplayResultConstants;
import com.navercorp.pinpoint.common.replay.ReplayTaskReport;
import com.navercorp.pinpoint.common.replay.TaskResult;
import com.navercorp.pinpoint.profiler.sender.TcpDataSender;
import com.navercorp.pinpoint.yittrace.modle.AgentInfo;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TReplayReportData;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.util.CommandInfoUtils;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.util.ReplayReportDataUtils;

import java.util.Objects;

public class TcpReplayResultReporter implements TaskResultReporter {


    private final TcpDataSender tcpDataSender;

    private final AgentInfo agentInfo;

    public TcpReplayResultReporter(TcpDataSender tcpDataSender,
                                   AgentInfo agentInfo) {
        // A null sender or agent fails fast with a NullPointerException.
        this.tcpDataSender = Objects.requireNonNull(tcpDataSender,"tcpDataSender not be null");
        this.agentInfo = Objects.requireNonNull(agentInfo,"agentInfo not be null");
    }


    @Override
    public void startTask(TaskInfo taskInfo) {
        if (!CommandInfoUtils.isReportRemote(taskInfo)){
            // 仅当进行需要发送到Collector时，进行信息上报.
            return;
        }
        // A start has no result to convert, so the data is created empty and the message code is
        // set to normal here; finish and replayReport leave the message code to the builders.
        TReplayReportData tReplayReportData = new TReplayReportData();
        fillInfo(tReplayReportData,taskInfo);
        tReplayReportData.setStatCode(ReplayResultConstants.Stat.STAT_STARTED_RUN.getCode());
        tReplayReportData.setMsgCode(ReplayResultConstants.MsgType.NORMAL.getCode());
        this.tcpDataSender.send(tReplayReportData);
    }

    @Override
    public void finish(TaskInfo taskInfo, TaskResult taskResult) {
        if (!CommandInfoUtils.isReportRemote(taskInfo)){
            // 仅当进行需要发送到Collector时，进行信息上报.
            return;
        }
        TReplayReportData tReplayReportData = ReplayReportDataUtils.buildTReplayReportData(taskResult);
        tReplayReportData.setStatCode(ReplayResultConstants.Stat.STAT_FINISH.getCode());
        // fillInfo runs after the build, so the command, task and agent fields it writes override
        // whatever the builder set.
        fillInfo(tReplayReportData,taskInfo);
        this.tcpDataSender.send(tReplayReportData);
    }


    @Override
    public void replayReport(TaskInfo taskInfo,ReplayTaskReport taskReport) {
        if (!CommandInfoUtils.isReportRemote(taskInfo)){
            // 仅当进行需要发送到Collector时，进行信息上报.
            return;
        }
        TReplayReportData tReplayReportData = ReplayReportDataUtils.buildTReplayReportData(taskReport);
        tReplayReportData.setStatCode(ReplayResultConstants.Stat.STAT_REPORT.getCode());
        fillInfo(tReplayReportData,taskInfo);
        this.tcpDataSender.send(tReplayReportData);
    }

    /**
     * Requires taskInfo.getCommandInfo() to be non-null, since its id is read directly; the agent
     * id and start time come from the agent captured at construction.
     */
    private void fillInfo(TReplayReportData tReplayReportData, TaskInfo taskInfoSuppler){
        // 各个字段赋值
        tReplayReportData.setCommandId(taskInfoSuppler.getCommandInfo().getId());
        tReplayReportData.setTaskId(taskInfoSuppler.getTaskId());
        tReplayReportData.setAgentId(agentInfo.getAgentId());
        tReplayReportData.setAgentStartTime(agentInfo.getStartTime());
    }

}
