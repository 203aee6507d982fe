package com.drarenor.athena.constant;

/**
 * Bit flags of where a tag is used: in a table, in a template, or both.
 */
public class TagConstant {
    public static final Integer EXIST_IN_TABLE = 1;
    public static final Integer EXIST_IN_TEMPLATE = 2;
}
