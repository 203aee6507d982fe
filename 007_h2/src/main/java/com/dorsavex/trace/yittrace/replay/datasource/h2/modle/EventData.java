/*
 * Holds one recorded trace event as plain fields: transaction and span identity, event kind,
 * application name, key metadata, status, codec and the event payload. RecordResultViewIterator
 * reads txId and spanId to group consecutive events into spans. It passes type, dataType and the
 * payload's trace meta and event view to the builder, and takes appName and codecType from the
 * first event of a span when the builder has no trace meta. Every field takes part in equals and
 * hashCode, so two instances are equal only when all twelve values match.
 */
package com.dorsavex.trace.yittrace.replay.datasource.h2.modle;

import com.navercorp.pinpoint.common.replay.RecordDataType;
import com.navercorp.pinpoint.yittrace.codec.CodecType;
import com.navercorp.pinpoint.yittrace.replay.specific.HashKey;
import com.dorsavex.trace.yittrace.replay.datasource.modle.PerpetualData;
import com.dorsavex.trace.yittrace.replay.datasource.modle.PerpetualDataStatus;
import com.dorsavex.trace.yittrace.replay.datasource.modle.PerpetualDataType;

import java.util.Objects;

public class EventData {

    /**
     * Compared in equals like every other field, so two events that differ only in id are not
     * equal.
     */
    private int id;
    /**
     * Together with spanId this forms the span identity; RecordResultViewIterator calls equals on
     * the first event's txId, so that event needs a non-null value.
     */
    private String txId;
    private long spanId;
    private int eventId;
    private PerpetualDataType type;
    private RecordDataType dataType;

    private String appName;
    /**
     * On the writer side the matching value is the hash key's hashCode(), so it is kept as a plain
     * int beside hashKey.
     */
    private int metaHashCode;
    private HashKey hashKey;
    private PerpetualDataStatus status;

    private CodecType codecType;
    /**
     * Supplies both the trace meta and the event view that RecordResultViewIterator hands to the
     * builder.
     */
    private PerpetualData.Value data;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTxId() {
        return txId;
    }

    public void setTxId(String txId) {
        this.txId = txId;
    }

    public PerpetualDataType getType() {
        return type;
    }

    public void setType(PerpetualDataType type) {
        this.type = type;
    }

    public long getSpanId() {
        return spanId;
    }

    public void setSpanId(long spanId) {
        this.spanId = spanId;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public int getMetaHashCode() {
        return metaHashCode;
    }

    public void setMetaHashCode(int metaHashCode) {
        this.metaHashCode = metaHashCode;
    }

    public HashKey getHashKey() {
        return hashKey;
    }

    public void setHashKey(HashKey hashKey) {
        this.hashKey = hashKey;
    }

    public PerpetualDataStatus getStatus() {
        return status;
    }

    public void setStatus(PerpetualDataStatus status) {
        this.status = status;
    }

    public CodecType getCodecType() {
        return codecType;
    }

    public void setCodecType(CodecType codecType) {
        this.codecType = codecType;
    }

    public PerpetualData.Value getData() {
        return data;
    }

    public void setData(PerpetualData.Value data) {
        this.data = data;
    }

    public RecordDataType getDataType() {
        return dataType;
    }

    public void setDataType(RecordDataType dataType) {
        this.dataType = dataType;
    }

    @Override
    public String toString() {
        // Quotes txId and appName, so a null prints as 'null' and an empty string as ''.
        final StringBuilder sb = new StringBuilder("EventData{");
        sb.append("id=").append(id);
        sb.append(", txId='").append(txId).append('\'');
        sb.append(", spanId=").append(spanId);
        sb.append(", eventId=").append(eventId);
        sb.append(", type=").append(type);
        sb.append(", dataType=").append(dataType);
        sb.append(", appName='").append(appName).append('\'');
        sb.append(", metaHashCode=").append(metaHashCode);
        sb.append(", hashKey=").append(hashKey);
        sb.append(", status=").append(status);
        sb.append(", codecType=").append(codecType);
        sb.append(", data=").append(data);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        // Short-circuits on the same reference before comparing any field.
        if (this == o) return true;
        // Uses instanceof, so a null argument returns false and subclass instances are accepted.
        if (!(o instanceof EventData)) return false;
        EventData eventData = (EventData) o;
        // Enum fields compare by reference, and object fields go through Objects.equals so nulls
        // on both sides count as equal.
        return getId() == eventData.getId() &&
                getSpanId() == eventData.getSpanId() &&
                getEventId() == eventData.getEventId() &&
                getMetaHashCode() == eventData.getMetaHashCode() &&
                Objects.equals(getTxId(), eventData.getTxId()) &&
                getType() == eventData.getType() &&
                getDataType() == eventData.getDataType() &&
                Objects.equals(getAppName(), eventData.getAppName()) &&
                Objects.equals(getHashKey(), eventData.getHashKey()) &&
                getStatus() == eventData.getStatus() &&
                getCodecType() == eventData.getCodecType() &&
                Objects.equals(getData(), eventData.getData());
    }

    @Override
    public int hashCode() {
        // Hashes the same twelve fields equals compares, which keeps hashCode consistent with
        // equals.
        return Objects.hash(getId(), getTxId(), getSpanId(), getEventId(), getType(), getDataType(), getAppName(), getMetaHashCode(), getHashKey(), getStatus(), getCodecType(), getData());
    }
}
