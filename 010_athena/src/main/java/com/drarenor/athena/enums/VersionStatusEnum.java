package com.drarenor.athena.enums;

/**
 * Design or run state of a versioned asset.
 */
public enum VersionStatusEnum {
    DESIGN_STATE("design"),
    RUN_STATE("run");

    private final String code;

    VersionStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
