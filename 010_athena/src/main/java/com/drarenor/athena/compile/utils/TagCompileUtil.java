package com.drarenor.athena.compile.utils;

/**
 * Helpers of the tag data compile.
 */
public class TagCompileUtil {

    private TagCompileUtil() {
    }

    /**
     * The namespace path of the tag data of a task: {@code <domain>&<taskCode>}, e.g. DataEntry&PD01.
     */
    public static String getNamespacePath(String domain, String taskCode) {
        return domain + "&" + taskCode;
    }
}
