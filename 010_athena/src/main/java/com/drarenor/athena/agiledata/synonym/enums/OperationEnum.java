package com.drarenor.athena.agiledata.synonym.enums;

/**
 * Action types that switch a record valid or invalid.
 */
public enum OperationEnum {
    VALID("valid"),
    INVALID("invalid");

    private final String code;

    OperationEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
