package com.drarenor.athena.enums;

/**
 * How a condition is set: in the UI or as an expression.
 */
public enum ModeEnum {
    UI("ui"),
    EXPRESSION("expression");

    private final String code;

    ModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
