/*
 * Converts a reactive Spring ServerHttpRequest's headers, query parameters and cookies into plain
 * string-keyed maps. Each static method reads one part of the request on its own, so no state is
 * shared and calls can come in any order.
 */
package com.navercorp.pinpoint.plugin.spring.web.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpCookie;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.MultiValueMap;

public class SpringWebRequestUtils {

    public static Map<String, String> getHeadersInfo(ServerHttpRequest request) {
        final HttpHeaders headers = request.getHeaders();
        // toSingleValueMap keeps only the first value of a repeated header, so two Accept lines
        // yield one entry.
        return headers.toSingleValueMap();
    }

    public static Map<String, List<String>> getParamsInfo(ServerHttpRequest request) {
        final MultiValueMap<String, String> multiParamMap = request.getQueryParams();
        // A null or empty parameter map returns the immutable empty map instead of allocating a
        // HashMap.
        if (multiParamMap != null && !multiParamMap.isEmpty()) {
            Map<String, List<String>> map = new HashMap<String, List<String>>(multiParamMap.size());
            for (Map.Entry<String, List<String>> entry : multiParamMap.entrySet()) {
                // The value lists from the query-parameter map are stored without copying.
                map.put(entry.getKey(), entry.getValue());
            }
            return map;
        } else {
            return Collections.emptyMap();
        }
    }

    public static Map<String, String> getCookiesInfo(ServerHttpRequest request) {
        final MultiValueMap<String, HttpCookie> multiCookieMap = request.getCookies();
        if (multiCookieMap != null && !multiCookieMap.isEmpty()) {
            Map<String, String> map = new HashMap<String, String>(multiCookieMap.size());
            // For a cookie name sent twice, only the first HttpCookie survives, and just its value
            // string is stored.
            for (Map.Entry<String, HttpCookie> entry : multiCookieMap.toSingleValueMap().entrySet()) {
                map.put(entry.getKey(), entry.getValue().getValue());
            }
            return map;
        } else {
            return Collections.emptyMap();
        }
    }

}
