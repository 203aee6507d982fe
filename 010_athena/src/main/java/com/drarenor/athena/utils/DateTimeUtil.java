package com.drarenor.athena.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date texts; version stamps are the time to the millisecond, digits only.
 */
public class DateTimeUtil {
    private static final String VERSION_PATTERN = "yyyyMMddHHmmssSSS";

    public static String transDateToString(Date date) {
        return new SimpleDateFormat(VERSION_PATTERN).format(date);
    }
}
