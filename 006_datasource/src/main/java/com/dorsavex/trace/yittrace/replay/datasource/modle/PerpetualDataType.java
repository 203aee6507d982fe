/*
 * Splits stored data into two kinds, REQUEST and EVENT, each with a byte code and a name, and maps
 * codes and RecordDataType values onto them.
 */
package com.dorsavex.trace.yittrace.replay.datasource.modle;

import com.navercorp.pinpoint.common.replay.RecordDataType;

/**
 * 永恒的数据类型
 */
public enum PerpetualDataType {

    REQUEST((byte) 0x00, "REQUEST"),

    EVENT((byte) 0x01, "EVENT");

    private final byte code;

    private final String name;

    PerpetualDataType(byte code, String name) {
        this.code = code;
        this.name = name;
    }

    public byte getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * 0x00 gives REQUEST and 0x01 gives EVENT; any other code throws RuntimeException.
     */
    public static PerpetualDataType findByCode(byte code) {
        switch (code) {
            case 0x00:
                return REQUEST;
            case 0x01:
                return EVENT;
            default:
                throw new RuntimeException("can no found PerpetualDataType by code:" + code);
        }
    }

    /**
     * Only DUBBO_PROVIDER maps to REQUEST; every other RecordDataType, SQL included, falls to
     * EVENT. A null argument throws NullPointerException in the enum switch.
     */
    public static PerpetualDataType findByRecordDataType(RecordDataType recordDataType) {
        switch (recordDataType) {
            case DUBBO_PROVIDER:
                return REQUEST;
            default:
                return EVENT;
        }
    }

    public boolean isRequest() {
        return this == REQUEST;
    }
}
