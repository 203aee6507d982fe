package com.navercorp.pinpoint.plugin.tomcat.util;

import com.alibaba.middleware.common.utils.FastProcess;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Flattens a servlet request into plain string maps for tracing.
 */
public class RequestUtils {

    public static String getURI(HttpServletRequest request) {
        return request.getRequestURI();
    }

    /**
     * Key: parameter name, value: its first value (query string and form body, as the servlet parses them).
     */
    public static Map<String, String> getRequestParameterMap(HttpServletRequest request) {
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, String[]> entry : request.getParameterMap().entrySet()) {
            if (entry.getValue() != null && entry.getValue().length > 0) {
                map.put(entry.getKey(), entry.getValue()[0]);
            }
        }
        return map;
    }

    /**
     * Key: header name, value: its first value.
     */
    public static Map<String, String> getRequestHeaderMap(HttpServletRequest request) {
        Map<String, String> map = new HashMap<>();
        Enumeration<String> names = request.getHeaderNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            String value = request.getHeader(name);
            if (value != null) {
                map.put(name, value);
            }
        }
        return map;
    }

    public static Map<String, String> getQueryStringMap(HttpServletRequest request) {
        String queryString = request.getQueryString();
        if (queryString != null && !queryString.isEmpty()) {
            return FastProcess.processQueryString(queryString);
        }
        return new HashMap<>();
    }
}
