package com.drarenor.athena.utils;

/**
 * Escapes the LIKE wildcards so a search text matches literally.
 */
public class SqlSpecialCharUtil {

    public static String escapeSqlSpecialChar(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }
}
