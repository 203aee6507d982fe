/*
 * Mutable record of one item stored in a replay datasource. It holds its identifying keys
 * (transaction id, column family, root span and event ids, hash key), its kind and encoding, the
 * application name, the tags and a Value payload made of a trace meta and an event view.
 * PerpetualDataValueCodec serializes Value, and ValueFactory supplies Value's class and new
 * instances. equals and hashCode cover every field except tags, and compare byte arrays by
 * content.
 */
package com.dorsavex.trace.yittrace.replay.datasource.modle;

import com.navercorp.pinpoint.common.replay.RecordDataType;
import com.navercorp.pinpoint.yittrace.codec.CodecType;
import com.navercorp.pinpoint.yittrace.codec.ObjectFactory;
import com.navercorp.pinpoint.yittrace.record.result.RecordTraceMeta;
import com.navercorp.pinpoint.yittrace.replay.specific.HashKey;
import com.navercorp.pinpoint.yittrace.view.RecordEventView;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

/**
 * 存储在数据源里的数据
 */
public class PerpetualData {

    /**
     * One shared factory; the codec uses its getType() as the Jackson target class.
     */
    public static final ValueFactory VALUE_FACTORY_INSTANCE = new ValueFactory();

    //事务id
    private byte[] txId;

    //列前缀 cf
    private byte[] family;

    //数据类型
    private PerpetualDataType perpetualDataType;

    //根spanId
    private long spanId;

    //eventId
    private int eventId;

    private HashKey hashKey;

    //编码类型
    private CodecType codecType;

    //应用名
    private String appName;

    //数据类型 DUBBO_PROVIDER、SQL等
    private RecordDataType dataType;

    // 用户自定义标签
    private Map<String, String> tags;

    // 详细内容
    private Value value;

    /**
     * Tags are left out of equals and hashCode, so two records that differ only in tags are equal.
     */
    public Map<String, String> getTags() {
        return tags;
    }

    public void setTags(Map<String, String> tags) {
        this.tags = tags;
    }

    public byte[] getTxId() {
        return txId;
    }

    /**
     * Keeps the caller's array reference; changing its contents later changes equals and hashCode
     * for this record.
     */
    public void setTxId(byte[] txId) {
        this.txId = txId;
    }

    public byte[] getFamily() {
        return family;
    }

    public void setFamily(byte[] family) {
        this.family = family;
    }

    public PerpetualDataType getPerpetualDataType() {
        return perpetualDataType;
    }

    public void setPerpetualDataType(PerpetualDataType perpetualDataType) {
        this.perpetualDataType = perpetualDataType;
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

    public HashKey getHashKey() {
        return hashKey;
    }

    public void setHashKey(HashKey hashKey) {
        this.hashKey = hashKey;
    }

    public CodecType getCodecType() {
        return codecType;
    }

    public void setCodecType(CodecType codecType) {
        this.codecType = codecType;
    }

    public Value getValue() {
        return value;
    }

    public void setValue(Value value) {
        this.value = value;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public RecordDataType getDataType() {
        return dataType;
    }

    public void setDataType(RecordDataType dataType) {
        this.dataType = dataType;
    }

    /**
     * Payload of the record and the unit that the codec reads and writes.
     */
    public static class Value {

        private RecordTraceMeta traceMeta;

        private RecordEventView eventView;

        public RecordTraceMeta getTraceMeta() {
            return traceMeta;
        }

        public void setTraceMeta(RecordTraceMeta traceMeta) {
            this.traceMeta = traceMeta;
        }

        public RecordEventView getEventView() {
            return eventView;
        }

        public void setEventView(RecordEventView eventView) {
            this.eventView = eventView;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Value)) return false;
            Value value = (Value) o;
            // Equal when both traceMeta and eventView match by their own equals; nulls are handled
            // by Objects.equals.
            return Objects.equals(getTraceMeta(), value.getTraceMeta()) &&
                    Objects.equals(getEventView(), value.getEventView());
        }

        @Override
        public int hashCode() {

            return Objects.hash(getTraceMeta(), getEventView());
        }
    }

    /**
     * ObjectFactory for Value; newInstance gives an empty Value with both fields null.
     */
    public static class ValueFactory implements ObjectFactory<Value> {

        @Override
        public Value newInstance() {
            return new Value();
        }

        /**
         * Used by PerpetualDataValueCodec as the type to deserialize into.
         */
        public Class<Value> getType() {
            return Value.class;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PerpetualData)) return false;
        PerpetualData that = (PerpetualData) o;
        // Primitives and enums are compared with ==, the byte arrays by content with
        // Arrays.equals, and the other fields with Objects.equals.
        return getSpanId() == that.getSpanId() &&
                getEventId() == that.getEventId() &&
                Arrays.equals(getTxId(), that.getTxId()) &&
                Arrays.equals(getFamily(), that.getFamily()) &&
                getPerpetualDataType() == that.getPerpetualDataType() &&
                Objects.equals(getHashKey(), that.getHashKey()) &&
                getCodecType() == that.getCodecType() &&
                Objects.equals(getAppName(), that.getAppName()) &&
                getDataType() == that.getDataType() &&
                Objects.equals(getValue(), that.getValue());
    }

    @Override
    public int hashCode() {

        // Arrays are folded in separately with Arrays.hashCode, because Objects.hash would use
        // their identity hashes and break agreement with the Arrays.equals checks in equals.
        int result = Objects.hash(getPerpetualDataType(), getSpanId(), getEventId(), getHashKey(), getCodecType(), getAppName(), getDataType(), getValue());
        result = 31 * result + Arrays.hashCode(getTxId());
        result = 31 * result + Arrays.hashCode(getFamily());
        return result;
    }
}
