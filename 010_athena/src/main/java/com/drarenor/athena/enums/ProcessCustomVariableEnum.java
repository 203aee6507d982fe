/*
 * Three process variable data types, each mapped to the lowercase string code that getCode
 * returns.
 */
package com.drarenor.athena.enums;

/**
 * Data types of process variables.
 */
public enum ProcessCustomVariableEnum {
    STRING("string"),
    NUMBER("number"),
    BOOLEAN("boolean");

    private final String code;

    ProcessCustomVariableEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
