/*
 * Renders a throwable as text by printing its stack trace into an in-memory writer, so the string
 * holds exactly what printStackTrace would write.
 */
package com.navercorp.pinpoint.plugin.log4j2.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class Throwables {

    private Throwables() {
    }

    /**
     * The throwable's printStackTrace output, causes included.
     */
    public static String getStackTraceAsString(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }
}
