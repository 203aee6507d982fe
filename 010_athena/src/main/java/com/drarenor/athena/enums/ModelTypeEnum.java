/*
 * Fixed set of five model kinds, each mapped to the lowercase string code that getType returns.
 */
package com.drarenor.athena.enums;

/**
 * Kinds of model.
 */
public enum ModelTypeEnum {
    DEFAULT("default"),
    BASIC("basic"),
    PARAM("param"),
    TRANSACTION("transaction"),
    API("api");

    private final String type;

    ModelTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
