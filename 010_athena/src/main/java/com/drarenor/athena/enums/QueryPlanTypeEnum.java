/*
 * Holds one query plan source, the view code source, whose string code getType returns.
 */
package com.drarenor.athena.enums;

/**
 * Sources of a query plan.
 */
public enum QueryPlanTypeEnum {
    QUERYPLANTYPE_VIEWCODE("viewCode");

    private final String type;

    QueryPlanTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
