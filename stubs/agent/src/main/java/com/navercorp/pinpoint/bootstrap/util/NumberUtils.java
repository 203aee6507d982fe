/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): number parsing with a default.
 */
package com.navercorp.pinpoint.bootstrap.util;

public final class NumberUtils {

    private NumberUtils() {
    }

    /** the number in the text, or defaultLong when the text is null or not a number */
    public static long parseLong(String text, long defaultLong) {
        if (text == null) {
            return defaultLong;
        }
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return defaultLong;
        }
    }

    /** the number in the text, or defaultShort when the text is null or not a short */
    public static short parseShort(String text, short defaultShort) {
        if (text == null) {
            return defaultShort;
        }
        try {
            return Short.parseShort(text.trim());
        } catch (NumberFormatException e) {
            return defaultShort;
        }
    }
}
