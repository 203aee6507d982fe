/*
 * Eleven constants, from application down to rule, each map to a lower-camel-case code through
 * getCode. For example, DATA_ENTRY gives dataEntry and MECHANISMGROUP gives mechanismGroup.
 */
package com.drarenor.athena.config.enums;

/**
 * Node types of the application tree.
 */
public enum TreeNodeTypeEnum {
    APPLICATION("application"),
    PROJECT("project"),
    TASK("task"),
    ACTIVITY("activity"),
    DATA_ENTRY("dataEntry"),
    DATAGROUP("dataGroup"),
    DATADESCRIPTION("dataDescription"),
    DATASTATE("dataState"),
    MECHANISMGROUP("mechanismGroup"),
    MONITORRULE("monitorRule"),
    RULE("rule");

    private final String code;

    TreeNodeTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
