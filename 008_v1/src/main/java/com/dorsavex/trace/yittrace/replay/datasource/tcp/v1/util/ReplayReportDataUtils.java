/*
 * Fills a TReplayReportData in one of two ways. From a task result it takes a message code, a text
 * and the data source trace ids. From a task report it takes a message code plus the whole report
 * serialized to JSON.
 */
package com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.util;

import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.dto.TReplayReportData;
import com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.thrift.io.TReplayBinaryWriter;
import com.navercorp.pinpoint.common.replay.ReplayTaskReport;
import com.navercorp.pinpoint.common.replay.TaskResult;
import com.navercorp.pinpoint.yittrace.util.TaskResultUtils;

/**
 * The task part of a TReplayReportData; the reporter adds the command, task and agent ids and the
 * stat code.
 */
public class ReplayReportDataUtils {

    public static TReplayReportData buildTReplayReportData(TaskResult taskResult) {
        TReplayReportData data = new TReplayReportData();
        data.setMsgCode(taskResult.getMsgType().getCode());
        // The text is built by TaskResultUtils.getMsg from the message and the throwable together.
        data.setMessage(TaskResultUtils.getMsg(taskResult.getMsg(), taskResult.getThrowable()));
        data.setDatasourceTxId(taskResult.getDatasourceTxId());
        data.setDatasourceSpanId(taskResult.getDatasourceSpanId());
        return data;
    }

    public static TReplayReportData buildTReplayReportData(ReplayTaskReport taskReport) {
        TReplayReportData data = new TReplayReportData();
        data.setMsgCode(taskReport.getMsgType().getCode());
        // Only this variant carries the JSON report, and it leaves the message and the data source
        // ids unset.
        data.setReport(new TReplayBinaryWriter<>(taskReport));
        return data;
    }
}
