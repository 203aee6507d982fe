package com.navercorp.pinpoint.common.util;

import java.util.ArrayList;
import java.util.List;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String string) {
        return string == null || string.isEmpty();
    }

    public static boolean isNotEmpty(String string) {
        return !isEmpty(string);
    }

    /**
     * True for null, "" and the text "null" (any case), as a missing value is often printed.
     */
    public static boolean isEmptyOrNull(String string) {
        return isEmpty(string) || "null".equalsIgnoreCase(string);
    }

    /**
     * True for null, "" and text of whitespace only.
     */
    public static boolean isBlank(String string) {
        return string == null || string.trim().isEmpty();
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String defaultString(String string, String defaultString) {
        return string == null ? defaultString : string;
    }

    public static String toString(Object object) {
        return object == null ? null : object.toString();
    }

    /**
     * The first maxLength chars followed by "..." when the string is longer.
     */
    public static String abbreviate(String string, int maxLength) {
        if (string == null || string.length() <= maxLength) {
            return string;
        }
        return string.substring(0, maxLength) + "...";
    }

    /**
     * True when the string is digits only; with allowDot one '.' may stand between digits.
     */
    public static boolean isNumeric(String string, boolean allowDot) {
        if (isEmpty(string)) {
            return false;
        }
        boolean dot = false;
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (c == '.' && allowDot && !dot && i > 0 && i < string.length() - 1) {
                dot = true;
            } else if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Splits on each occurrence of the separator text (not a regex); empty parts are dropped. A
     * null string gives null.
     */
    public static String[] split(String string, String separator) {
        if (string == null) {
            return null;
        }
        List<String> parts = new ArrayList<String>();
        int start = 0;
        int index;
        while ((index = string.indexOf(separator, start)) >= 0) {
            if (index > start) {
                parts.add(string.substring(start, index));
            }
            start = index + separator.length();
        }
        if (start < string.length()) {
            parts.add(string.substring(start));
        }
        return parts.toArray(new String[0]);
    }
}
