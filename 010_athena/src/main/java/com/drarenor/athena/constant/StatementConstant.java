/*
 * Holds fixed lists of category and pattern strings for three report families: ABI, TBB and
 * custom. They are exposed only through static getters. Each list is wrapped unmodifiable, so
 * adding or removing through a getter throws UnsupportedOperationException.
 */
package com.drarenor.athena.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Categories and patterns of report (statement) activities: ABI reports, TBB reports and custom
 * statements.
 */
public class StatementConstant {
    private static final List<String> CATEGORY_ABI = Collections.unmodifiableList(Arrays.asList("ABI-STATEMENT"));
    /**
     * The ABI and TBB pattern lists hold the same two values, so a pattern alone cannot tell these
     * two families apart; only their category lists differ.
     */
    private static final List<String> PATTERN_ABI = Collections.unmodifiableList(Arrays.asList("STATEMENT", "MOBI-STATEMENT"));
    /**
     * STATEMENT is a TBB category and also the sole custom pattern, so a check must know which of
     * the two lists it is reading.
     */
    private static final List<String> CATEGORY_TBB = Collections.unmodifiableList(Arrays.asList("STATEMENT", "REPORT"));
    private static final List<String> PATTERN_TBB = Collections.unmodifiableList(Arrays.asList("STATEMENT", "MOBI-STATEMENT"));
    /**
     * Custom categories include a detail variant beside CUSTOM itself.
     */
    private static final List<String> CATEGORY_CUSTOM = Collections.unmodifiableList(Arrays.asList("CUSTOM", "CUSTOM-STATEMENT-DETAIL"));
    private static final List<String> PATTERN_CUSTOM = Collections.unmodifiableList(Arrays.asList("STATEMENT"));

    public static List<String> getCATEGORY_ABI() {
        return CATEGORY_ABI;
    }

    public static List<String> getPATTERN_ABI() {
        return PATTERN_ABI;
    }

    public static List<String> getCATEGORY_TBB() {
        return CATEGORY_TBB;
    }

    public static List<String> getPATTERN_TBB() {
        return PATTERN_TBB;
    }

    public static List<String> getCATEGORY_CUSTOM() {
        return CATEGORY_CUSTOM;
    }

    public static List<String> getPATTERN_CUSTOM() {
        return PATTERN_CUSTOM;
    }
}
