package com.navercorp.pinpoint.common.replay;

/**
 * The kind of a recorded call, stored as a short code with each record.
 */
public enum RecordDataType {
    DUBBO_PROVIDER((short) 1),
    DUBBO_CONSUMER((short) 2),
    REDIS((short) 3),
    MEMCACHED((short) 4),
    YIT_COMMON((short) 5),
    GUAVA_CACHE((short) 6);

    private final short code;

    RecordDataType(short code) {
        this.code = code;
    }

    public short getCode() {
        return code;
    }

    public String getName() {
        return name();
    }

    public static RecordDataType findByCode(short code) {
        for (RecordDataType recordDataType : values()) {
            if (recordDataType.code == code) {
                return recordDataType;
            }
        }
        throw new RuntimeException("can not found RecordDataType by code : " + code);
    }
}
