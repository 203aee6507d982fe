/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): replaces prefix + name + suffix placeholders (e.g. "${host}") with the resolver's values;
 * a resolved value's own placeholders are replaced too, an unresolved placeholder stays as it is.
 */
package com.navercorp.pinpoint.bootstrap.util.spring;

import java.util.HashSet;
import java.util.Set;

public class PropertyPlaceholderHelper {

    private final String placeholderPrefix;
    private final String placeholderSuffix;

    public PropertyPlaceholderHelper(String placeholderPrefix, String placeholderSuffix) {
        this.placeholderPrefix = placeholderPrefix;
        this.placeholderSuffix = placeholderSuffix;
    }

    public String replacePlaceholders(String value, PlaceholderResolver resolver) {
        return parse(value, resolver, new HashSet<String>());
    }

    private String parse(String value, PlaceholderResolver resolver, Set<String> visiting) {
        if (value == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(value);
        int start = result.indexOf(placeholderPrefix);
        while (start >= 0) {
            int end = findEnd(result, start);
            if (end < 0) {
                break;
            }
            String name = parse(result.substring(start + placeholderPrefix.length(), end), resolver, visiting);
            if (!visiting.add(name)) {
                throw new IllegalArgumentException("Circular placeholder reference '" + name + "'");
            }
            String resolved = resolver.resolvePlaceholder(name);
            if (resolved != null) {
                resolved = parse(resolved, resolver, visiting);
                result.replace(start, end + placeholderSuffix.length(), resolved);
                start = result.indexOf(placeholderPrefix, start + resolved.length());
            } else {
                start = result.indexOf(placeholderPrefix, end + placeholderSuffix.length());
            }
            visiting.remove(name);
        }
        return result.toString();
    }

    /** the index of the suffix that closes the placeholder at start, counting nested placeholders */
    private int findEnd(CharSequence text, int start) {
        int depth = 0;
        int i = start + placeholderPrefix.length();
        while (i < text.length()) {
            if (startsWith(text, i, placeholderSuffix)) {
                if (depth == 0) {
                    return i;
                }
                depth--;
                i += placeholderSuffix.length();
            } else if (startsWith(text, i, placeholderPrefix)) {
                depth++;
                i += placeholderPrefix.length();
            } else {
                i++;
            }
        }
        return -1;
    }

    private static boolean startsWith(CharSequence text, int index, String part) {
        if (index + part.length() > text.length()) {
            return false;
        }
        for (int j = 0; j < part.length(); j++) {
            if (text.charAt(index + j) != part.charAt(j)) {
                return false;
            }
        }
        return true;
    }

    public interface PlaceholderResolver {

        /** the value of the named placeholder, or null when it has none */
        String resolvePlaceholder(String placeholderName);
    }
}
