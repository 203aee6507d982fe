/*
 * Lists the kinds of model field, each with an upper-case code and a camel-case name, which
 * getCode and getName return. For example, QUOTE_QUERY has code QUOTE_QUERY and name quoteQuery.
 */
package com.drarenor.athena.constant.modelDriven;

/**
 * Kinds of model field (code) and their schema names.
 */
public enum FieldTypeEnum {
    SIMPLE("SIMPLE", "simple"),
    GROUP("GROUP", "group"),
    COLLECTION("COLLECTION", "collection"),
    QUOTE("QUOTE", "quote"),
    QUOTE_QUERY("QUOTE_QUERY", "quoteQuery"),
    LOGIC("LOGIC", "logic");

    private final String code;
    private final String name;

    FieldTypeEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
