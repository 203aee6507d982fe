/*
 * Holds the identifiers of one replayed call and turns a TaskResult into a TaskReport that it
 * hands to a TaskContext. The context defaults to the shared LoggerReplayTaskContext until
 * setTaskContext replaces it. txId, spanId and replayData must be set before replayReport for them
 * to appear in the report. Values left unset go out as null or 0.
 */
package com.navercorp.pinpoint.yittrace.context;

import com.fasterxml.jackson.yittrace.core.JsonProcessingException;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayCallContext;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayData;
import com.navercorp.pinpoint.common.replay.TaskContext;
import com.navercorp.pinpoint.common.replay.TaskResult;
import com.navercorp.pinpoint.yittrace.codec.jackson.JacksonUtils;
import com.navercorp.pinpoint.yittrace.modle.report.TaskReport;
import com.navercorp.pinpoint.yittrace.util.TaskResultUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultReplayCallContext implements ReplayCallContext {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultReplayCallContext.class);

    private final long id;
    private String txId;
    private long spanId;
    private ReplayData replayData;

    /**
     * Default target for reports when no command-specific context is set.
     */
    private TaskContext taskContext = LoggerReplayTaskContext.getINSTANCE();


    public DefaultReplayCallContext(long id) {
        this.id = id;
    }

    public void setTaskContext(TaskContext taskContext) {
        this.taskContext = taskContext;
    }

    public void setReplayData(ReplayData replayData) {
        this.replayData = replayData;
    }

    @Override
    public long getId() {
        return this.id;
    }

    @Override
    public ReplayData getReplayData() {
        return replayData;
    }

    public void setTxId(String txId) {
        this.txId = txId;
    }

    public void setSpanId(long spanId) {
        this.spanId = spanId;
    }

    @Override
    public void replayReport(TaskResult taskResult) {

        // The datasource ids are first copied from the result itself.
        TaskReport taskReport = new TaskReport(taskResult.getMsgType(), getMsg(taskResult))
                .setDatasourceTxId(taskResult.getDatasourceTxId())
                .setDatasourceSpanId(taskResult.getDatasourceSpanId());
        // A null context, reachable only through setTaskContext(null), drops the report silently.
        if (this.taskContext == null) {
            return;
        }
        // When replay data is present, its txId and spanId replace the datasource ids taken from
        // taskResult.
        if (replayData != null) {
            taskReport.setDatasourceTxId(replayData.getTxId());
            taskReport.setDatasourceSpanId(replayData.getSpanId());
        }
        // These are the ids of this call; if their setters were never called they stay null and 0.
        taskReport.setTxId(txId);
        taskReport.setSpanId(spanId);
        taskContext.replayReport(taskReport);
    }

    private String getMsg(TaskResult taskResult) {
        // A JSON payload takes priority and is serialized with the shared ObjectMapper. If
        // serialization fails, the error is logged and the code falls through to the plain
        // message.
        if (taskResult.getJsonMsg() != null) {
            try {
                return JacksonUtils.getObjectMapper().writeValueAsString(taskResult.getJsonMsg());
            } catch (JsonProcessingException e) {
                LOGGER.error("", e);
            }
        }
        // Used when there is no JSON payload or when its serialization failed.
        return TaskResultUtils.getMsg(taskResult.getMsg(), taskResult.getThrowable());
    }


}
