/*
 * Flat, mutable holder for one stored node's group, transaction, span id, kinds, codec, status,
 * tags and event view. Unlike PerpetualNode, it holds the status and the event view directly and
 * defines no equals or hashCode, so instances compare by identity.
 */
package com.dorsavex.trace.yittrace.replay.datasource.modle;

import com.navercorp.pinpoint.common.replay.RecordDataType;
import com.navercorp.pinpoint.yittrace.codec.CodecType;
import com.navercorp.pinpoint.yittrace.view.RecordEventView;

import java.util.Map;

public class PerpetualNodeView {
    private String group;

    private String transaction;

    /**
     * A primitive field, so it reads 0 until it is set.
     */
    private long spanId;

    /**
     * The coarse REQUEST or EVENT kind. PerpetualDataType.findByRecordDataType derives it from
     * dataType (DUBBO_PROVIDER gives REQUEST), but these setters do not keep the two fields in
     * step.
     */
    private PerpetualDataType perpetualDataType;

    private RecordDataType dataType;

    private CodecType codecType;

    /**
     * One of ACTIVE, STANDBY or NONE; it stays null until it is set.
     */
    private PerpetualDataStatus status;

    /**
     * Stored by reference, so later changes to the map show through this view.
     */
    private Map<String, String> tags;

    private RecordEventView eventView;

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getTransaction() {
        return transaction;
    }

    public void setTransaction(String transaction) {
        this.transaction = transaction;
    }

    public long getSpanId() {
        return spanId;
    }

    public void setSpanId(long spanId) {
        this.spanId = spanId;
    }

    public PerpetualDataType getPerpetualDataType() {
        return perpetualDataType;
    }

    public void setPerpetualDataType(PerpetualDataType perpetualDataType) {
        this.perpetualDataType = perpetualDataType;
    }

    public RecordDataType getDataType() {
        return dataType;
    }

    public void setDataType(RecordDataType dataType) {
        this.dataType = dataType;
    }

    public CodecType getCodecType() {
        return codecType;
    }

    public void setCodecType(CodecType codecType) {
        this.codecType = codecType;
    }

    public PerpetualDataStatus getStatus() {
        return status;
    }

    public void setStatus(PerpetualDataStatus status) {
        this.status = status;
    }

    public Map<String, String> getTags() {
        return tags;
    }

    public void setTags(Map<String, String> tags) {
        this.tags = tags;
    }

    public RecordEventView getEventView() {
        return eventView;
    }

    public void setEventView(RecordEventView eventView) {
        this.eventView = eventView;
    }
}
