/*
 * Returns the URL path of the context class loader's root resource "".
 */
package com.dorsavex.trace.yittrace.replay.datasource.h2.config;

public class ClassPathUtils {

    public static String getClassPath() {
        return Thread.currentThread().getContextClassLoader().getResource("").getPath();
    }
}
