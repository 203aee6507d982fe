/*
 * Builds a comma-joined type,class,method key. The short overload prints the type in decimal, so
 * format((short) 5, "A", "m") and format("5", "A", "m") both give "5,A,m".
 */
package com.navercorp.pinpoint.yittrace.util;

public class ReplayFilterUtils {

    public static String format(short type, String apiClass, String apiMethod) {
        return String.format("%s,%s,%s", type, apiClass, apiMethod);
    }

    public static String format(String type, String apiClass, String apiMethod) {
        return String.format("%s,%s,%s", type, apiClass, apiMethod);
    }
}
