package com.dorsavex.trace.yittrace.replay.datasource.h2.util;

public class FileUtils {

    private static final String SEPARATOR = "/";

    /**
     * Returns the directory path ending in one "/", so a file name can be appended directly. A
     * path that already ends in "/" comes back unchanged.
     */
    public static String dirPath(String path) {
        if (path.endsWith(SEPARATOR)) {
            return path;
        }
        return path + SEPARATOR;
    }
}
