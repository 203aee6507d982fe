/*
 * Lists tag kinds with their codes. The open-window code keeps its leading underscore.
 */
package com.drarenor.athena.constant;

/**
 * Kinds of tag.
 */
public enum TagTypeEnum {
    ROLE("role"),
    OPEN_WINDOW("_openWindow");

    private final String code;

    TagTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
