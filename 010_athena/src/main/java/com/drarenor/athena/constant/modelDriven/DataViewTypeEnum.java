/*
 * Lists the two kinds of data view, each with the type string returned by getType.
 */
package com.drarenor.athena.constant.modelDriven;

/**
 * Kinds of data view.
 */
public enum DataViewTypeEnum {
    SEARCH("search"),
    QUERY_PLAN("queryPlan");

    private final String type;

    DataViewTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
