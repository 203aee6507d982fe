package com.drarenor.athena.esp.sdk.util;

/**
 * String checks of the ESP client code.
 */
public final class StringUtil {

    private StringUtil() {
    }

    /** True for null and "". */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
