package com.drarenor.athena.agiledata.constant;

/**
 * Where a business variable comes from.
 */
public enum SourceEnum {
    CUSTOM("custom"),
    SYSTEM("system");

    private final String type;

    SourceEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
