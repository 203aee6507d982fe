/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): matches paths against Ant-style patterns, segment by segment ('/'):
 * '?' one character, '*' any characters within a segment, '**' any number of segments,
 * '{name}' a segment part kept as a URI template variable, '{name:regex}' one matching the regex.
 */
package com.navercorp.pinpoint.bootstrap.util.spring;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AntPathMatcher {

    private static final String SEPARATOR = "/";

    public boolean match(String pattern, String path) {
        return doMatch(pattern, path, null);
    }

    /**
     * The values of the pattern's {name} parts in the path, e.g. "/users/{id}" and "/users/42" give {id=42}.
     *
     * @throws IllegalStateException when the path does not match the pattern
     */
    public Map<String, String> extractUriTemplateVariables(String pattern, String path) {
        Map<String, String> variables = new LinkedHashMap<>();
        if (!doMatch(pattern, path, variables)) {
            throw new IllegalStateException("Pattern \"" + pattern + "\" is not a match for \"" + path + "\"");
        }
        return variables;
    }

    private boolean doMatch(String pattern, String path, Map<String, String> variables) {
        if (pattern == null || path == null || pattern.startsWith(SEPARATOR) != path.startsWith(SEPARATOR)) {
            return false;
        }
        return matchSegments(split(pattern), 0, split(path), 0, variables);
    }

    private boolean matchSegments(String[] pattern, int p, String[] path, int s, Map<String, String> variables) {
        if (p == pattern.length) {
            return s == path.length;
        }
        if ("**".equals(pattern[p])) {
            for (int next = s; next <= path.length; next++) {
                Map<String, String> tried = variables == null ? null : new LinkedHashMap<>(variables);
                if (matchSegments(pattern, p + 1, path, next, tried)) {
                    if (variables != null) {
                        variables.putAll(tried);
                    }
                    return true;
                }
            }
            return false;
        }
        if (s == path.length || !matchSegment(pattern[p], path[s], variables)) {
            return false;
        }
        return matchSegments(pattern, p + 1, path, s + 1, variables);
    }

    private boolean matchSegment(String pattern, String segment, Map<String, String> variables) {
        List<String> names = new ArrayList<>();
        Matcher matcher = toRegex(pattern, names).matcher(segment);
        if (!matcher.matches()) {
            return false;
        }
        if (variables != null) {
            for (int i = 0; i < names.size(); i++) {
                variables.put(names.get(i), matcher.group(i + 1));
            }
        }
        return true;
    }

    private static Pattern toRegex(String pattern, List<String> names) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            int close = c == '{' ? pattern.indexOf('}', i) : -1;
            if (c == '*' || c == '?' || close > 0) {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                if (c == '*') {
                    regex.append(".*");
                } else if (c == '?') {
                    regex.append('.');
                } else {
                    String variable = pattern.substring(i + 1, close);
                    int colon = variable.indexOf(':');
                    names.add(colon < 0 ? variable : variable.substring(0, colon));
                    // matchSegment reads the groups by position, so a {name:regex} whose regex has
                    // capturing groups of its own shifts which group each later name takes;
                    // Spring's AntPathMatcher rejects such a segment with
                    // IllegalArgumentException.
                    regex.append('(').append(colon < 0 ? ".*" : variable.substring(colon + 1)).append(')');
                    i = close;
                }
            } else {
                literal.append(c);
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        return Pattern.compile(regex.toString());
    }

    /**
     * Empty segments are dropped, so a pattern "/a" also matches the path "/a/"; Spring's
     * AntPathMatcher tells a trailing separator apart, and there "/a" does not match "/a/".
     */
    private static String[] split(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split(SEPARATOR)) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments.toArray(new String[0]);
    }
}
