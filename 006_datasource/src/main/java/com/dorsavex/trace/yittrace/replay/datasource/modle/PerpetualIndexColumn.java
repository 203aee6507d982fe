/*
 * Mutable set of key fields that index a stored item: column family, application name, hash key,
 * data type, root span id, event id and transaction id. equals and hashCode cover all seven fields
 * and compare the byte arrays by content. Two instances with the same contents are therefore equal
 * even when their arrays are distinct objects.
 */
package com.dorsavex.trace.yittrace.replay.datasource.modle;

import com.navercorp.pinpoint.yittrace.replay.specific.HashKey;

import java.util.Arrays;
import java.util.Objects;

/**
 * 永恒数据的索引字段
 */
public class PerpetualIndexColumn {
    //cf列前缀
    private byte[] family;

    //应用名
    private String appName;

    //cf对应的key
    private HashKey hashKey;

    //数据类型 DUBBO_PROVIDER、SQL等
    private short dataType;

    //根SpanId
    private long spanId;

    //eventId
    private int eventId;

    //事务Id
    private byte[] txId;

    public byte[] getFamily() {
        return family;
    }

    public void setFamily(byte[] family) {
        this.family = family;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public HashKey getHashKey() {
        return hashKey;
    }

    public void setHashKey(HashKey hashKey) {
        this.hashKey = hashKey;
    }

    /**
     * Held as a raw short, unlike the RecordDataType enum that PerpetualData uses for the same
     * information.
     */
    public short getDataType() {
        return dataType;
    }

    public void setDataType(short dataType) {
        this.dataType = dataType;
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

    public byte[] getTxId() {
        return txId;
    }

    /**
     * Keeps the caller's array; changing it after the object has been used as a hash key changes
     * its hashCode.
     */
    public void setTxId(byte[] txId) {
        this.txId = txId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PerpetualIndexColumn)) return false;
        PerpetualIndexColumn that = (PerpetualIndexColumn) o;
        // Every field takes part in the comparison; family and txId are compared by content, and
        // appName and hashKey with Objects.equals.
        return getDataType() == that.getDataType() &&
                getSpanId() == that.getSpanId() &&
                getEventId() == that.getEventId() &&
                Arrays.equals(getFamily(), that.getFamily()) &&
                Objects.equals(getAppName(), that.getAppName()) &&
                Objects.equals(getHashKey(), that.getHashKey()) &&
                Arrays.equals(getTxId(), that.getTxId());
    }

    @Override
    public int hashCode() {

        // Arrays are hashed by content after Objects.hash, which keeps hashCode consistent with
        // the Arrays.equals checks in equals.
        int result = Objects.hash(getAppName(), getHashKey(), getDataType(), getSpanId(), getEventId());
        result = 31 * result + Arrays.hashCode(getFamily());
        result = 31 * result + Arrays.hashCode(getTxId());
        return result;
    }
}
