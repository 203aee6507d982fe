/*
 * Accumulates one command's per-task replay report entries into counts and summaries, then
 * produces a CommandReport snapshot. Callers create it with newBuilder, call addTaskReports once
 * per task with that task's entries, and call build to read the result. Each call sorts the
 * entries into start-run, finish and report kinds. Reports are tallied twice: once under a finish
 * log chosen by the finish entry's message type, and once under a normal or error log chosen by
 * each report's own type. Each log counts distinct tasks through a bit set and counts entries per
 * report type and message type.
 */
package com.navercorp.pinpoint.yittrace.report;

import com.navercorp.pinpoint.common.replay.ReplayResultConstants;
import com.navercorp.pinpoint.common.replay.ReplayResultConstants.MsgType;
import com.navercorp.pinpoint.common.replay.ReplayResultConstants.Stat;
import com.navercorp.pinpoint.common.util.CollectionUtils;
import com.navercorp.pinpoint.yittrace.modle.AgentInfo;
import com.navercorp.pinpoint.yittrace.modle.report.CommandInfo;
import com.navercorp.pinpoint.yittrace.modle.report.CommandReport;
import com.navercorp.pinpoint.yittrace.modle.report.CommandReport.ReportLogArray;
import com.navercorp.pinpoint.yittrace.modle.report.CommandReport.ReportNode;
import com.navercorp.pinpoint.yittrace.modle.report.CommandReport.ReportType;
import com.navercorp.pinpoint.yittrace.modle.report.CommandStat;
import com.navercorp.pinpoint.yittrace.modle.report.TaskReportIndex;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandReportBuilder {
    private static final Logger LOGGER = LoggerFactory.getLogger(CommandReportBuilder.class.getName());
    private long commandId;
    private AgentInfo agentInfo;
    private Map<CommandStat, CommandInfo> commandInfos;

    /**
     * Counters raised by addTaskReports: taskCount on every call, startedRunCount when a start-run
     * entry is present, and finishCount when a finish entry is present.
     */
    private int startedRunCount = 0;
    private int taskCount = 0;
    private int finishCount = 0;
    /**
     * The finish logs hold only tasks that finished. The normal and error logs hold every report
     * entry, whether or not its task finished.
     */
    private NormalLog finishNormalLog;
    private ErrorLog finishErrorLog;
    private NormalLog normal;
    private ErrorLog error;

    public CommandReportBuilder(long commandId,
                                AgentInfo agentInfo,
                                Map<CommandStat, CommandInfo> commandInfos, int taskCount) {
        this.commandId = commandId;
        this.agentInfo = agentInfo;
        this.commandInfos = commandInfos;

        // The taskCount argument only sizes the bit sets, which grow past it when needed. The
        // taskCount field starts at zero and counts addTaskReports calls instead.
        this.finishNormalLog = new NormalLog(taskCount);
        this.finishErrorLog = new ErrorLog(taskCount);

        this.normal = new NormalLog(taskCount);
        this.error = new ErrorLog(taskCount);
    }

    public static CommandReportBuilder newBuilder(AgentInfo agentInfo,
                                                  Map<CommandStat, CommandInfo> commandInfos) {

        // The CREATED entry is required because it supplies the command id and the expected task
        // count; without it a RuntimeException is thrown.
        CommandInfo commandInfo = commandInfos.get(CommandStat.CREATED);
        if (commandInfo == null) {
            throw new RuntimeException("can not found CommandStat.CREATED CommandInfo");
        }

        long commandId = commandInfo.getId();
        int taskCount = commandInfo.getTaskCount();

        return new CommandReportBuilder(commandId, agentInfo, commandInfos, taskCount);
    }

    /**
     * May be called at any point. Each call builds new log arrays from the current counts, so
     * later addTaskReports calls do not change an earlier report.
     */
    public CommandReport build() {
        CommandReport commandReport = new CommandReport();
        commandReport.setCommandId(commandId);
        commandReport.setAgentInfo(agentInfo);
        commandReport.setCommandInfos(commandInfos);

        commandReport.setStartedRunCount(startedRunCount);
        commandReport.setTaskCount(taskCount);
        commandReport.setFinishCount(finishCount);

        commandReport.setFinishNormalLogs(this.finishNormalLog.buildReportLogArray());
        commandReport.setFinishErrorLogs(this.finishErrorLog.buildReportLogArray());
        commandReport.setNormalLogs(this.normal.buildReportLogArray());
        commandReport.setErrorLogs(this.error.buildReportLogArray());

        return commandReport;
    }

    public void addTaskReports(List<TaskReportIndex> taskReportIndices) {
        // Treats all entries as belonging to one task. If a task has several start-run or finish
        // entries, the split keeps the last of each.
        TaskReportIndexArray taskReportIndexArray = TaskReportIndexArray.build(taskReportIndices);

        taskCount++;

        // A task counts as started only when a start-run entry is present, so startedRunCount
        // never exceeds taskCount.
        if (taskReportIndexArray.getStartRun() != null) {
            startedRunCount++;
        }


        List<TaskReportIndex> logs = taskReportIndexArray.getReports();
        TaskReportIndex finishReportIndex = taskReportIndexArray.getFinish();
        if (finishReportIndex != null) {
            finishCount++;

            // 根据finish的消息类型选择正常或异常日志
            MsgType msgType = ReplayResultConstants.findMsgTypeByCode(finishReportIndex.getMsgCode());
            ReportLog finishReportLog = null;
            // The finish entry's message type alone decides which finish log receives this task's
            // reports.
            if (msgType.isError()) {
                finishReportLog = finishErrorLog;
            } else {
                finishReportLog = finishNormalLog;
            }

            // 在没有report的情况下,只统计完成的任务数量
            if (CollectionUtils.isEmpty(logs)) {
                // With no report entries, the task still counts once in the finish log's task
                // count, but that log's logSize does not grow.
                finishReportLog.incCount(finishReportIndex.getTaskId());
            } else {
                // Each report goes into the finish log chosen above, not by its own type. For
                // example, an error-type finish with one normal and one error report gives
                // finishErrorLog count 1 and logSize 2.
                for (TaskReportIndex taskReportIndex : taskReportIndexArray.getReports()) {
                    finishReportLog.addTaskReportIndex(taskReportIndex);
                }
            }

        }

        if (CollectionUtils.isEmpty(taskReportIndexArray.getReports())) {
            return;
        }

        // Independently of finishing, each report is tallied by its own message type. In the same
        // example, the normal and error logs each get logSize 1 and count 1.
        for (TaskReportIndex taskReportIndex : taskReportIndexArray.getReports()) {
            MsgType msgType = ReplayResultConstants.findMsgTypeByCode(taskReportIndex.getMsgCode());
            if (msgType.isError()) {
                error.addTaskReportIndex(taskReportIndex);
            } else { // NORMAL
                normal.addTaskReportIndex(taskReportIndex);
            }
        }
    }

    /**
     * One task's entries sorted by stat: the last start-run entry, the last finish entry, and all
     * report entries in input order.
     */
    static class TaskReportIndexArray {
        // 取最后一条的taskId,列表为空时为Integer.MIN_VALUE
        private final int taskId;
        private final TaskReportIndex startRun;
        private final TaskReportIndex finish;
        private final List<TaskReportIndex> reports;

        public TaskReportIndexArray(int taskId, TaskReportIndex startRun, TaskReportIndex finish, List<TaskReportIndex> reports) {
            this.taskId = taskId;
            this.startRun = startRun;
            this.finish = finish;
            this.reports = reports;
        }

        static TaskReportIndexArray build(List<TaskReportIndex> taskReportIndices) {
            TaskReportIndex startRun = null;
            TaskReportIndex finish = null;
            List<TaskReportIndex> reports = new ArrayList<>(taskReportIndices.size());
            // The id is taken from the last entry, so with an empty input it stays at
            // Integer.MIN_VALUE.
            int taskId = Integer.MIN_VALUE;
            for (TaskReportIndex taskReportIndex : taskReportIndices) {
                taskId = taskReportIndex.getTaskId();

                Stat stat = ReplayResultConstants.findStatByCode(taskReportIndex.getStatCode());
                // Stats other than the three handled here fall through the switch and are ignored.
                switch (stat) {
                    case STAT_STARTED_RUN:
                        if (startRun != null) {
                            LOGGER.warn("many start run report from TaskReportIndex: " + taskReportIndex.toString());
                        }
                        startRun = taskReportIndex;
                        break;
                    case STAT_FINISH:
                        if (finish != null) {
                            LOGGER.warn("many finish report from TaskReportIndex: " + taskReportIndex.toString());
                        }
                        finish = taskReportIndex;
                        break;
                    case STAT_REPORT:
                        reports.add(taskReportIndex);
                        break;
                }
            }
            return new TaskReportIndexArray(taskId, startRun, finish, reports);
        }

        public TaskReportIndex getStartRun() {
            return startRun;
        }

        public int getTaskId() {
            return taskId;
        }

        public TaskReportIndex getFinish() {
            return finish;
        }

        public List<TaskReportIndex> getReports() {
            return reports;
        }
    }

    /**
     * Counters for one log category. count is the number of distinct task ids seen, logSize is the
     * number of report entries added, and reports groups those entries by report type.
     */
    static abstract class ReportLog {
        private final BitSet finishSet;
        private final String name;

        private int count;
        private int logSize;
        private final Map<ReportType, TaskReport> reports;

        ReportLog(String name, int taskCount) {
            // BitSet grows past its initial size as needed. A negative task id makes get and set
            // throw IndexOutOfBoundsException.
            this.finishSet = new BitSet(taskCount);
            this.name = name;
            this.reports = new HashMap<>();
        }

        /**
         * Idempotent per task id: a second call for the same id leaves count unchanged.
         */
        public void incCount(int taskId) {
            if (finishSet.get(taskId)) {
                return;
            }
            finishSet.set(taskId);
            count++;
        }

        /**
         * Every entry raises logSize, but count rises only for a task not seen before. Three
         * entries from task 5 give logSize 3 and count 1.
         */
        public void inc(int taskId) {
            this.logSize++;
            incCount(taskId);
        }

        private TaskReport getOrCreate(ReportType reportType) {
            TaskReport taskReport = this.reports.get(reportType);
            if (taskReport == null) {
                taskReport = new TaskReport(reportType);
                reports.put(reportType, taskReport);
            }
            return taskReport;
        }

        public void addTaskReportIndex(TaskReportIndex taskReportIndex) {
            int taskId = taskReportIndex.getTaskId();
            inc(taskId);

            MsgType msgType = ReplayResultConstants.findMsgTypeByCode(taskReportIndex.getMsgCode());
            // The subclass mapping picks the report-type bucket, and the message type is then
            // counted inside that bucket.
            getOrCreate(findReportType(msgType)).inc(msgType);
        }

        public int getCount() {
            return count;
        }

        public int getLogSize() {
            return logSize;
        }

        public void setLogSize(int logSize) {
            this.logSize = logSize;
        }

        /**
         * Produces one node per report type seen. The order follows HashMap iteration and is not
         * guaranteed.
         */
        public List<ReportNode> buildReportNodes() {
            List<ReportNode> result = new ArrayList<>(4);
            for (TaskReport taskReport : reports.values()) {
                result.add(taskReport.transformReportNode());
            }
            return result;
        }

        public ReportLogArray buildReportLogArray() {
            ReportLogArray reportLogArray = new ReportLogArray();
            reportLogArray.setCount(this.count);
            reportLogArray.setLogSize(this.logSize);
            reportLogArray.setReportNodes(buildReportNodes());
            return reportLogArray;
        }

        /**
         * Decides the bucket for a message type; NormalLog and ErrorLog differ only in their
         * catch-all fallback.
         */
        protected abstract ReportType findReportType(MsgType msgType);

    }

    static class NormalLog extends ReportLog {

        NormalLog(int taskCount) {
            super("NORMAL", taskCount);
        }

        @Override
        protected ReportType findReportType(MsgType msgType) {
            return CommandReportBuilderConstants.findNormalReportType(msgType);
        }
    }

    static class ErrorLog extends ReportLog {

        ErrorLog(int taskCount) {
            super("ERROR", taskCount);
        }

        @Override
        protected ReportType findReportType(MsgType msgType) {
            return CommandReportBuilderConstants.findErrorReportType(msgType);
        }
    }

    /**
     * Tally for one report type. logSize counts all entries of this type and reportMap splits them
     * by message type, so the map's values sum to logSize.
     */
    static class TaskReport {
        private final ReportType reportType;
        private int logSize;

        private Map<MsgType, IntegerReport> reportMap;

        public TaskReport(ReportType reportType) {
            this.reportMap = new HashMap<>();
            this.reportType = reportType;
        }


        /**
         * Both counters move together, which keeps logSize equal to the sum of the
         * per-message-type counts.
         */
        public void inc(MsgType msgType) {
            this.logSize++;

            getOrCreate(msgType).inc();
        }

        private IntegerReport getOrCreate(MsgType msgType) {
            IntegerReport integerReport = this.reportMap.get(msgType);
            if (integerReport == null) {
                integerReport = new IntegerReport();
                this.reportMap.put(msgType, integerReport);
            }
            return integerReport;
        }

        public ReportNode transformReportNode() {
            ReportNode reportNode = new ReportNode();
            reportNode.setReportType(reportType);
            reportNode.setLogSize(logSize);
            // Copies the counts into plain Integers so the returned node does not change when this
            // tally is incremented later.
            Map<MsgType, Integer> reports = new HashMap<>(this.reportMap.size());
            for (Map.Entry<MsgType, IntegerReport> entry : this.reportMap.entrySet()) {
                reports.put(entry.getKey(), entry.getValue().getValue());
            }
            reportNode.setReportMap(reports);
            return reportNode;
        }

    }

    /**
     * Mutable counter kept in the map so that an increment needs no second put.
     */
    static class IntegerReport {
        int value;

        public IntegerReport() {
            this(0);
        }

        public IntegerReport(int value) {
            this.value = value;
        }

        public void inc() {
            this.value++;
        }

        public int getValue() {
            return value;
        }
    }
}
