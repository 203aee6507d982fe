/*
 * Holds one real-time index entry: application name, data type, accepted time, api, transaction id
 * bytes, span id, event id and a tag map, each read and written through plain accessors. Equality
 * and hashing cover every field and compare the txId array by content, so two entries built
 * separately from the same values match as map keys or set members. The getters return the stored
 * array and map themselves, so changing them after the entry is used as a key changes its hash.
 */
package com.dorsavex.trace.yittrace.replay.datasource.modle;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

public class RealTimeIndex {

    private String appName;
    private short dataType;
    private long acceptedTime;
    private String api;
    //结合appName应该可以唯一标识一笔事务
    private byte[] txId;
    private long spanId;
    //事件id
    private int eventId;
    private Map<String, String> tags;


    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public short getDataType() {
        return dataType;
    }

    public void setDataType(short dataType) {
        this.dataType = dataType;
    }

    public long getAcceptedTime() {
        return acceptedTime;
    }

    public void setAcceptedTime(long acceptedTime) {
        this.acceptedTime = acceptedTime;
    }

    public String getApi() {
        return api;
    }

    public void setApi(String api) {
        this.api = api;
    }

    public byte[] getTxId() {
        return txId;
    }

    public void setTxId(byte[] txId) {
        this.txId = txId;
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

    public Map<String, String> getTags() {
        return tags;
    }

    public void setTags(Map<String, String> tags) {
        this.tags = tags;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof rather than a class comparison, so a subclass instance can equal a base
        // instance; a null argument falls through to false here.
        if (!(o instanceof RealTimeIndex)) return false;
        RealTimeIndex that = (RealTimeIndex) o;
        return getDataType() == that.getDataType() &&
                getAcceptedTime() == that.getAcceptedTime() &&
                getSpanId() == that.getSpanId() &&
                getEventId() == that.getEventId() &&
                Objects.equals(getAppName(), that.getAppName()) &&
                Objects.equals(getApi(), that.getApi()) &&
                Arrays.equals(getTxId(), that.getTxId()) &&
                Objects.equals(getTags(), that.getTags());
    }

    @Override
    public int hashCode() {
        // txId is left out here because hashing a byte[] as an object would use its identity; its
        // content hash is folded in on the next line instead.
        int result = Objects.hash(getAppName(), getDataType(), getAcceptedTime(), getApi(),  getSpanId(), getEventId(), getTags());
        // Combines the two parts with the same multiply-by-31 step that Objects.hash uses, keeping
        // the hash consistent with equals.
        result = 31 * result + Arrays.hashCode(getTxId());
        return result;
    }
}
