package com.drarenor.athena.constant.enumconstant;

import java.util.Arrays;

/**
 * Who executes a task (code) and the performer type the engine knows it by (mappingCode).
 */
public enum ExecutorTypeEnum {
    DEFAULT("default", "user"),
    ROLE("role", "role"),
    DEPARTMENT("department", "dept");

    private final String code;
    private final String mappingCode;

    ExecutorTypeEnum(String code, String mappingCode) {
        this.code = code;
        this.mappingCode = mappingCode;
    }

    public String getCode() {
        return code;
    }

    public static String getMappingCode(String code) {
        return Arrays.stream(values()).filter(t -> t.code.equals(code)).map(t -> t.mappingCode).findFirst().orElse(code);
    }
}
