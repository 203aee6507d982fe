package com.drarenor.athena.agiledata.enums;

/**
 * Whether a data flow is locked for editing.
 */
public enum LockStatusEnum {
    LOCK("lock"),
    UNLOCK("unlock");

    private final String code;

    LockStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
