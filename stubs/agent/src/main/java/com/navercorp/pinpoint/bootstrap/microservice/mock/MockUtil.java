/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): helpers of HTTP mocking: path patterns, matching request
 * values against an argument item, cookies, body values by path, header / query maps as lists.
 */
package com.navercorp.pinpoint.bootstrap.microservice.mock;

import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryUtil;
import com.navercorp.pinpoint.bootstrap.microservice.canary.RestItem;
import com.navercorp.pinpoint.bootstrap.microservice.JsonText;
import com.navercorp.pinpoint.bootstrap.util.spring.AntPathMatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MockUtil {

    private static final AntPathMatcher MATCHER = new AntPathMatcher();

    private MockUtil() {
    }

    /** the pattern when the path fits it (exactly or as an Ant pattern), else null */
    public static String getMatchingPattern(String pattern, String path) {
        if (pattern == null || path == null) {
            return null;
        }
        return pattern.equals(path) || MATCHER.match(pattern, path) ? pattern : null;
    }

    public static boolean paramMatch(SpringCloudArgumentMockItem item, String value) {
        RestItem restItem = JsonText.bind(JsonText.parse(JsonText.toJson(item)), RestItem.class);
        return CanaryUtil.paramMatch(restItem, value);
    }

    /** any of the values matches */
    public static boolean paramMatch(SpringCloudArgumentMockItem item, List<String> values) {
        if (values != null) {
            for (String value : values) {
                if (paramMatch(item, value)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String parseCookie(String cookieHeader, String name) {
        return CanaryUtil.parseCookie(cookieHeader, name);
    }

    /** the value at a path such as "a.b[0]" in a JSON object (a Map, e.g. a fastjson JSONObject) or text */
    public static String getBodyValueByIndicator(Object json, String indicator) {
        return CanaryUtil.getBodyValueByIndicator(json instanceof Map ? JsonText.parse(JsonText.toJson(json)) : json, indicator);
    }

    public static Map<String, List<String>> convert(Map<String, Collection<String>> map) {
        Map<String, List<String>> converted = new LinkedHashMap<String, List<String>>();
        if (map != null) {
            for (Map.Entry<String, Collection<String>> entry : map.entrySet()) {
                converted.put(entry.getKey(), entry.getValue() == null ? new ArrayList<String>() : new ArrayList<String>(entry.getValue()));
            }
        }
        return converted;
    }
}
