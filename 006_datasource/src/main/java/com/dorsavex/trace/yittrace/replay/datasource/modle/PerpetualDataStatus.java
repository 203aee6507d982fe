/*
 * Status of data held in a datasource; each constant carries a one-byte code and a lowercase name,
 * and findByCode maps a code back to its constant.
 */
package com.dorsavex.trace.yittrace.replay.datasource.modle;

/**
 * 永恒数据的当前状态 数据源里的数据状态
 */
public enum PerpetualDataStatus {

    // ACTIVE 已录制完毕待使用的一般类数据
    ACTIVE((byte) 0x00, "active"),

    // STANDBY 待使用的异常录制数据
    STANDBY((byte) 0x01, "standby"),

    // NONE 无用的录制数据 丢弃
    NONE((byte) 0x02, "none");

    private final byte code;

    private final String name;

    PerpetualDataStatus(byte code, String name) {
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
     * Only 0x00, 0x01 and 0x02 resolve; any other code, for example 0x03, throws RuntimeException.
     * This switch must be kept in step with the constructor codes when a constant is added.
     */
    public static PerpetualDataStatus findByCode(byte code) {
        switch (code) {
            case 0x00:
                return ACTIVE;
            case 0x01:
                return STANDBY;
            case 0x02:
                return NONE;
            default:
                throw new RuntimeException("can not found PerpetualDataStatus by code: " + code);
        }
    }

}
