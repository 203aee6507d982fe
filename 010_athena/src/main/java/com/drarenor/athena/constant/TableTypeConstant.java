/*
 * Lists the kinds of table a page can use. Each constant has the lower-case string returned by
 * getValue, e.g. MULTILEVEL_TABLE gives multilevel.
 */
package com.drarenor.athena.constant;

/**
 * Kinds of table in a page.
 */
public enum TableTypeConstant {
    COMMON_TABLE("common"),
    FIXED_TABLE("fixed"),
    MULTILEVEL_TABLE("multilevel"),
    RADIOBOX_TABLE("radiobox");

    private final String value;

    TableTypeConstant(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
