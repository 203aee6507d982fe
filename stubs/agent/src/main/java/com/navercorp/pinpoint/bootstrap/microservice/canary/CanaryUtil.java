/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): helpers of gray routing: JSON of tags / envs / match results,
 * matching one request value against a rule item, cookies, request-body values by path, and the hash used by
 * "mod" rules (also a SpEL function).
 */
package com.navercorp.pinpoint.bootstrap.microservice.canary;

import com.navercorp.pinpoint.bootstrap.microservice.JsonText;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class CanaryUtil {

    private CanaryUtil() {
    }

    /** null for no text, as the JSON libraries the callers were written for answer */
    public static <T> List<T> parseArray(String text, Class<T> type) {
        return text == null || text.trim().isEmpty() ? null : JsonText.parseList(text, type);
    }

    public static String toJSONString(Object value) {
        return JsonText.toJson(value);
    }

    /** a non-negative hash of the value's text */
    public static long getHash(Object value) {
        return value == null ? 0L : Math.abs((long) value.toString().hashCode());
    }

    public static boolean paramMatch(RestItem item, String value) {
        return match(item.getOperator(), item.getCond(), item.getDatum(), item.getNameList(), item.getDivisor(), item.getRemainder(), value);
    }

    /**
     * operator list: value in nameList; mod: hash(value) (the number itself if numeric) % divisor cond remainder;
     * regex: value matches datum; rawvalue (default): value cond datum, numerically for &lt; &gt; &lt;= &gt;=.
     */
    static boolean match(String operator, String cond, String datum, List<String> nameList, String divisor, String remainder, String value) {
        if (value == null) {
            return false;
        }
        if ("list".equals(operator)) {
            return nameList != null && nameList.contains(value);
        }
        if ("regex".equals(operator)) {
            return datum != null && Pattern.matches(datum, value);
        }
        if ("mod".equals(operator)) {
            long number;
            try {
                number = Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                number = getHash(value);
            }
            long d = Long.parseLong(divisor.trim());
            return d != 0 && compare(String.valueOf(Math.abs(number % d)), cond == null ? "<=" : cond, remainder);
        }
        return compare(value, cond == null ? "==" : cond, datum);
    }

    private static boolean compare(String value, String cond, String datum) {
        if (datum == null) {
            return false;
        }
        switch (cond.trim()) {
            case "==": case "=": return value.equals(datum);
            case "!=": return !value.equals(datum);
            default:
        }
        double a;
        double b;
        try {
            a = Double.parseDouble(value.trim());
            b = Double.parseDouble(datum.trim());
        } catch (NumberFormatException e) {
            return false;
        }
        switch (cond.trim()) {
            case ">": return a > b;
            case "<": return a < b;
            case ">=": return a >= b;
            case "<=": return a <= b;
            default: return false;
        }
    }

    /** the value of the named cookie in a Cookie header, or null */
    public static String parseCookie(String cookieHeader, String name) {
        if (cookieHeader == null || name == null) {
            return null;
        }
        for (String pair : cookieHeader.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).trim().equals(name)) {
                return pair.substring(eq + 1).trim();
            }
        }
        return null;
    }

    /** whether some HTTP gray rule looks into the request body */
    public static boolean checkBodyRules() {
        for (RestRule rule : CanaryConstants.getHTTPRules()) {
            if (rule.getRestItems() != null) {
                for (RestItem item : rule.getRestItems()) {
                    if ("body".equalsIgnoreCase(item.getType())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** the value at a path such as "user.ids[0].name" in a JSON text (or a parsed map), as text; null if absent */
    public static String getBodyValueByIndicator(Object json, String indicator) {
        Object current = json instanceof String ? JsonText.parse((String) json) : json;
        if (indicator == null) {
            return null;
        }
        for (String part : indicator.split("\\.")) {
            String name = part;
            Integer index = null;
            int bracket = part.indexOf('[');
            if (bracket >= 0 && part.endsWith("]")) {
                name = part.substring(0, bracket);
                index = Integer.valueOf(part.substring(bracket + 1, part.length() - 1).trim());
            }
            if (!name.isEmpty()) {
                current = current instanceof Map ? ((Map<?, ?>) current).get(name) : null;
            }
            if (index != null) {
                current = current instanceof List && index < ((List<?>) current).size() ? ((List<?>) current).get(index) : null;
            }
            if (current == null) {
                return null;
            }
        }
        return current instanceof Map || current instanceof List ? JsonText.toJson(current) : String.valueOf(current);
    }

    /** the base env and an empty one carry no gray tag */
    public static boolean ignoreTag(EnvInfo env) {
        return env == null || env.getTag() == null || env.getTag().isEmpty() || "_base".equals(env.getTag());
    }
}
