package com.drarenor.athena.utils;

/**
 * Shares the IAM token with code that runs outside a request on the same thread.
 */
public class RequestShareUtil {
    private static final ThreadLocal<String> TOKEN = new InheritableThreadLocal<>();

    public static void shareToken(String token) {
        TOKEN.set(token);
    }

    public static String getToken() {
        return TOKEN.get();
    }
}
