/*
 * Stand-in of the vendor middleware library the host agent carries (stubs/agent; not on Maven Central): splits a
 * query string into its parameters, URL-decoded (UTF-8); a name given twice keeps its first value.
 */
package com.alibaba.middleware.common.utils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class FastProcess {

    private FastProcess() {
    }

    public static Map<String, String> processQueryString(String queryString) {
        Map<String, String> map = new HashMap<>();
        for (String pair : queryString.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            map.putIfAbsent(name, value);
        }
        return map;
    }
}
