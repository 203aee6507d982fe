package com.drarenor.athena.compile;

/**
 * The code of the compile running on this thread.
 */
public class CompileCodeCache {
    private static final ThreadLocal<String> CODE = new ThreadLocal<>();

    public static String get() {
        return CODE.get();
    }

    public static void set(String code) {
        CODE.set(code);
    }
}
