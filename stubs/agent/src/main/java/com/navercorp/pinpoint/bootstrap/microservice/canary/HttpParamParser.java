/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): matches an HTTP request (path, query parameters, headers,
 * body) against the HTTP gray rules, one CanaryMatchResult per rule whose path fits.
 */
package com.navercorp.pinpoint.bootstrap.microservice.canary;

import com.navercorp.pinpoint.bootstrap.util.spring.AntPathMatcher;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class HttpParamParser {

    private static final AntPathMatcher MATCHER = new AntPathMatcher();

    private HttpParamParser() {
    }

    public static List<CanaryMatchResult> parse(Random random, String path, Map<String, ? extends Collection<String>> params,
                                                Map<String, ? extends Collection<String>> headers, String body) {
        return parseHTTPRule(random, path, params, headers, body, CanaryConstants.getHTTPRules());
    }

    public static List<CanaryMatchResult> parseHTTPRule(Random random, String path, Map<String, ? extends Collection<String>> params,
                                                        Map<String, ? extends Collection<String>> headers, String body, List<RestRule> rules) {
        List<CanaryMatchResult> results = new ArrayList<CanaryMatchResult>();
        if (rules == null) {
            return results;
        }
        for (RestRule rule : rules) {
            if (rule.getPath() != null && path != null && !rule.getPath().equals(path) && !MATCHER.match(rule.getPath(), path)) {
                continue;
            }
            List<RestItem> items = rule.getRestItems() == null ? new ArrayList<RestItem>() : rule.getRestItems();
            boolean matched;
            if ("percent".equalsIgnoreCase(rule.getTriggerPolicy())) {
                matched = !items.isEmpty() && random.nextInt(100) < items.get(0).getRate();
            } else {
                int count = 0;
                for (RestItem item : items) {
                    if (CanaryUtil.paramMatch(item, value(item, params, headers, body))) {
                        count++;
                    }
                }
                matched = "OR".equalsIgnoreCase(rule.getCondition()) ? count > 0 : !items.isEmpty() && count == items.size();
            }
            results.add(new CanaryMatchResult(rule.getAppId(), rule.getTags(), matched, Boolean.TRUE, rule.getPriority()));
        }
        return results;
    }

    private static String value(RestItem item, Map<String, ? extends Collection<String>> params,
                                Map<String, ? extends Collection<String>> headers, String body) {
        String type = item.getType() == null ? "param" : item.getType().toLowerCase();
        switch (type) {
            case "header":
                return first(headers, item.getName(), true);
            case "cookie":
                return CanaryUtil.parseCookie(first(headers, "Cookie", true), item.getName());
            case "body":
                return body == null ? null : CanaryUtil.getBodyValueByIndicator(body, item.getName());
            default:
                return first(params, item.getName(), false);
        }
    }

    private static String first(Map<String, ? extends Collection<String>> map, String name, boolean ignoreCase) {
        if (map == null || name == null) {
            return null;
        }
        for (Map.Entry<String, ? extends Collection<String>> entry : map.entrySet()) {
            if (ignoreCase ? name.equalsIgnoreCase(entry.getKey()) : name.equals(entry.getKey())) {
                Collection<String> values = entry.getValue();
                return values == null || values.isEmpty() ? null : values.iterator().next();
            }
        }
        return null;
    }

    /** the query string as name -> values (decoded), a map the caller may change */
    public static Map<String, List<String>> parseQuery2Map(String query) {
        Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
        if (query == null || query.isEmpty()) {
            return map;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            List<String> values = map.get(name);
            if (values == null) {
                values = new ArrayList<String>();
                map.put(name, values);
            }
            values.add(value);
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }
}
