/*
 * Exposes one PerpetualNode and an input stream holding its value as flat getters, turning enums
 * into their numeric codes. Nearly all values come from the node's PerpetualData; txId comes from
 * the node itself and status comes from the node's index entry. Each getter reads the node again
 * on every call, so later changes to the node show through.
 */
package com.dorsavex.trace.yittrace.replay.datasource.h2.modle;

import com.navercorp.pinpoint.yittrace.codec.CodecType;
import com.navercorp.pinpoint.yittrace.replay.specific.HashKey;
import com.dorsavex.trace.yittrace.replay.datasource.modle.PerpetualNode;

import java.io.InputStream;

public class H2EventDataWriter {

    private PerpetualNode perpetualNode;
    private InputStream valueInputStream;

    public H2EventDataWriter(PerpetualNode perpetualNode, InputStream valueInputStream) {
        this.perpetualNode = perpetualNode;
        this.valueInputStream = valueInputStream;
    }

    public String getTxId() {
        return perpetualNode.getTransaction();
    }

    /**
     * Returns the enum's byte code rather than the enum itself.
     */
    public byte getType() {
        return perpetualNode.getPerpetualData().getPerpetualDataType().getCode();
    }

    public long getSpanId() {
        return perpetualNode.getPerpetualData().getSpanId();
    }

    public int getEventId() {
        return perpetualNode.getPerpetualData().getEventId();
    }

    public String getAppName() {
        return perpetualNode.getPerpetualData().getAppName();
    }

    /**
     * Derived from the same HashKey that getMetaHashKey returns, so the int and the key always
     * describe one key.
     */
    public int getMetaHashCode() {
        return perpetualNode.getPerpetualData().getHashKey().hashCode();
    }

    public HashKey getMetaHashKey() {
        return perpetualNode.getPerpetualData().getHashKey();
    }

    /**
     * Status is read from the node's index value, not from its data like the other fields.
     */
    public byte getStatus() {
        return perpetualNode.getPerpetualIndex().getValue().getStatus();
    }

    public CodecType getCodecType() {
        return perpetualNode.getPerpetualData().getCodecType();
    }

    public short getDataType() {
        return perpetualNode.getPerpetualData().getDataType().getCode();
    }

    /**
     * Returns the stream as given to the constructor or to the setter; this class never reads or
     * closes it.
     */
    public InputStream getValueInputStream() {
        return valueInputStream;
    }

    public void setValueInputStream(InputStream valueInputStream) {
        this.valueInputStream = valueInputStream;
    }
}
