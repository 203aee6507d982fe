package com.drarenor.athena.enums.workbench;

/**
 * Publish state of a workbench portal.
 */
public enum StatusEnum {
    NOT_PUBLISH(0);

    private final Integer val;

    StatusEnum(Integer val) {
        this.val = val;
    }

    public Integer getVal() {
        return val;
    }
}
