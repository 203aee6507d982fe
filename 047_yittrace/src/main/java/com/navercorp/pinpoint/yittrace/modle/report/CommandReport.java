/*
 * Holds a replay command's report: its agent info, per-stat command details, task counters and
 * four groups of report logs, with nested types for the log groups, their entries and the
 * categories those entries fall into. Every field is a plain bean property with no checks, so
 * counters and lists hold whatever the caller sets, and unset object fields stay null.
 */
package com.navercorp.pinpoint.yittrace.modle.report;

import com.navercorp.pinpoint.common.replay.ReplayResultConstants;
import com.navercorp.pinpoint.yittrace.modle.AgentInfo;

import java.util.List;
import java.util.Map;

public class CommandReport {

    /**
     * Defaults to the moment the report object is constructed, in epoch milliseconds; setCreteTime
     * overwrites it.
     */
    private long creteTime = System.currentTimeMillis();
    private long commandId;
    private AgentInfo agentInfo;
    /**
     * Keyed by CommandStat, so it holds at most one CommandInfo per stat, for example one for
     * CREATED and one for FINISH.
     */
    private Map<CommandStat, CommandInfo> commandInfos;

    private int taskCount;
    private int startedRunCount;
    private int finishCount;
    /**
     * The finish log groups are separate fields from normalLogs and errorLogs; nothing here links
     * or totals them, so each is filled on its own.
     */
    private ReportLogArray finishNormalLogs;
    private ReportLogArray finishErrorLogs;
    private ReportLogArray normalLogs;
    private ReportLogArray errorLogs;

    public long getCreteTime() {
        return creteTime;
    }

    public void setCreteTime(long creteTime) {
        this.creteTime = creteTime;
    }

    public ReportLogArray getFinishNormalLogs() {
        return finishNormalLogs;
    }

    public void setFinishNormalLogs(ReportLogArray finishNormalLogs) {
        this.finishNormalLogs = finishNormalLogs;
    }

    public ReportLogArray getFinishErrorLogs() {
        return finishErrorLogs;
    }

    public void setFinishErrorLogs(ReportLogArray finishErrorLogs) {
        this.finishErrorLogs = finishErrorLogs;
    }

    public long getCommandId() {
        return commandId;
    }

    public void setCommandId(long commandId) {
        this.commandId = commandId;
    }

    public AgentInfo getAgentInfo() {
        return agentInfo;
    }

    public void setAgentInfo(AgentInfo agentInfo) {
        this.agentInfo = agentInfo;
    }

    public Map<CommandStat, CommandInfo> getCommandInfos() {
        return commandInfos;
    }

    public void setCommandInfos(Map<CommandStat, CommandInfo> commandInfos) {
        this.commandInfos = commandInfos;
    }

    public int getTaskCount() {
        return taskCount;
    }

    public void setTaskCount(int taskCount) {
        this.taskCount = taskCount;
    }

    public int getStartedRunCount() {
        return startedRunCount;
    }

    public void setStartedRunCount(int startedRunCount) {
        this.startedRunCount = startedRunCount;
    }

    public int getFinishCount() {
        return finishCount;
    }

    public void setFinishCount(int finishCount) {
        this.finishCount = finishCount;
    }

    public ReportLogArray getNormalLogs() {
        return normalLogs;
    }

    public void setNormalLogs(ReportLogArray normalLogs) {
        this.normalLogs = normalLogs;
    }

    public ReportLogArray getErrorLogs() {
        return errorLogs;
    }

    public void setErrorLogs(ReportLogArray errorLogs) {
        this.errorLogs = errorLogs;
    }

    /**
     * Categories for report entries: the boolean marks the three ERROR_ constants as errors and
     * the three NORMAL_ constants as not, and desc is a readable label.
     */
    public enum ReportType {
        NORMAL_FUZZY_SEARCH(false, "模糊匹配日志"),
        NORMAL_RESULT_CHECK(false, "结果对比日志"),
        NORMAL_OTHER_NORMAL(false, "其他服务日志"),
        ERROR_THROW_EXPECT_SERVICE_EXCEPTION(true, "预期报错"),
        ERROR_FAIL_CAN_NOT_FOUND_REPLAY_EVENT(true, "找不到数据报错"),
        ERROR_OTHER_FAIL_REPORT(true, "其他回放失败报错"),

        /**
         * The lone semicolon ends the constant list after the trailing comma, so new constants can
         * be added above it without touching this line.
         */
        ;
        ReportType(boolean error, String desc) {
            this.error = error;
            this.desc = desc;
        }

        private final boolean error;
        private final String desc;

        public boolean isError() {
            return error;
        }

        public String getDesc() {
            return desc;
        }

        /**
         * Compares against each constant's exact name; unlike valueOf, a miss, including a null
         * name, throws a plain RuntimeException. For example findByName("ERROR_OTHER_FAIL_REPORT")
         * returns that constant, whose isError() is true.
         */
        public static ReportType findByName(final String name) {
            for (ReportType reportType: ReportType.values()) {
                if (reportType.name().equals(name)) {
                    return reportType;
                }
            }
            throw new RuntimeException("can not found CommandReport.ReportType by name: " + name);
        }
    }

    /**
     * A group of report entries with its own count and logSize beside the node list; the setters
     * do not keep these numbers in step with the list.
     */
    public static class ReportLogArray {
        private int count;
        private int logSize;
        private List<ReportNode> reportNodes;

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public int getLogSize() {
            return logSize;
        }

        public void setLogSize(int logSize) {
            this.logSize = logSize;
        }

        public List<ReportNode> getReportNodes() {
            return reportNodes;
        }

        public void setReportNodes(List<ReportNode> reportNodes) {
            this.reportNodes = reportNodes;
        }
    }

    public static class ReportNode {
        private ReportType reportType;
        private int logSize;
        /**
         * Holds at most one Integer per MsgType, since the message type is the key.
         */
        private Map<ReplayResultConstants.MsgType, Integer> reportMap;

        public ReportType getReportType() {
            return reportType;
        }

        public void setReportType(ReportType reportType) {
            this.reportType = reportType;
        }

        public int getLogSize() {
            return logSize;
        }

        public void setLogSize(int logSize) {
            this.logSize = logSize;
        }

        public Map<ReplayResultConstants.MsgType, Integer> getReportMap() {
            return reportMap;
        }

        public void setReportMap(Map<ReplayResultConstants.MsgType, Integer> reportMap) {
            this.reportMap = reportMap;
        }
    }
}
