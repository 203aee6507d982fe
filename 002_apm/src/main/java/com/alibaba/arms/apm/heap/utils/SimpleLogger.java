/*
 * Each call opens the log file, appends to it and closes it, creating the folder first. The
 * synchronized method serialises writers within this JVM, and any write failure is swallowed.
 */
package com.alibaba.arms.apm.heap.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends time-stamped lines to logs/heap.log under the agent folder.
 */
public class SimpleLogger {
    /**
     * Fixed once when the class loads, from the folder that holds this class's code.
     */
    private static final String LOG_PATH = FileUtil.getAgentDir() + "/logs/heap.log";

    public static String getLogPath() {
        return LOG_PATH;
    }

    public static void writeLog(String msg) {
        writeLog(msg, null);
    }

    public static synchronized void writeLog(String msg, Throwable e) {
        File file = new File(LOG_PATH);
        file.getParentFile().mkdirs();
        try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
            // The pattern ends with a space, so the stamp and the message come out separated by
            // exactly one space.
            out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ").format(new Date()) + msg);
            if (e != null) {
                e.printStackTrace(out);
            }
        } catch (Exception ignore) {
            // the log is best effort
        }
    }
}
