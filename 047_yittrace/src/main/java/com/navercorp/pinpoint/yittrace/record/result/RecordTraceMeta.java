/*
 * Mutable identity of a recorded span: transaction id, span id, application name and the code of
 * the codec its events use. Equality and hashing use all four fields, so metas with different
 * codec codes are different.
 */
package com.navercorp.pinpoint.yittrace.record.result;

import java.util.Objects;

/**
 * Identifies the recorded span a set of events belongs to.
 */
public class RecordTraceMeta {

    private String transactionId;
    private long spanId;
    private String applicationName;
    /**
     * 0, the default, means unset; RecordResultReader.codecType reads it as JACKSON.
     */
    private byte codecType;

    public RecordTraceMeta() {
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public long getSpanId() {
        return spanId;
    }

    public void setSpanId(long spanId) {
        this.spanId = spanId;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public byte getCodecType() {
        return codecType;
    }

    public void setCodecType(byte codecType) {
        this.codecType = codecType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RecordTraceMeta)) return false;
        RecordTraceMeta that = (RecordTraceMeta) o;
        // Compares the primitives by value and the two strings null-safely, so a meta with both
        // strings null equals another such meta with the same numbers.
        return spanId == that.spanId &&
                codecType == that.codecType &&
                Objects.equals(transactionId, that.transactionId) &&
                Objects.equals(applicationName, that.applicationName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(transactionId, spanId, applicationName, codecType);
    }
}
