/*
 * Each constant maps to the lower-case code that getCode returns, either user or solve.
 */
package com.drarenor.athena.config.enums;

/**
 * Who runs a project.
 */
public enum ProjectExecuteTypeEnum {
    USER("user"),
    SOLVE("solve");

    private final String code;

    ProjectExecuteTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
