/*
 * Holds the string constants for the app sub-types and an unmodifiable list of three preset ESP
 * action ids.
 */
package com.drarenor.athena.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Sub-types of assistant applications, and the preset actions every application gets.
 */
public class ApplicationConstant {
    public static final String APP_SUB_TYPE_BUSINESS = "business";
    public static final String APP_SUB_TYPE_KNOWLEDGE = "knowledge";
    public static final String APP_SUB_TYPE_COMPOSITE = "composite";
    /**
     * The list is unmodifiable, so a caller that adds to it gets an UnsupportedOperationException;
     * copy it before changing it.
     */
    public static final List<String> PRESET_ACTION = Collections.unmodifiableList(Arrays.asList(
            "esp_bm.common.save", "esp_bm.common.delete", "esp_bm.common.query"));
}
