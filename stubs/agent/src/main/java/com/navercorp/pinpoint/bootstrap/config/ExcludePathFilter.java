/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): filters out the paths that match one of comma-separated Ant-style patterns ("/health", "/static/**", "*.png").
 */
package com.navercorp.pinpoint.bootstrap.config;

import com.navercorp.pinpoint.bootstrap.util.spring.AntPathMatcher;

import java.util.ArrayList;
import java.util.List;

public class ExcludePathFilter implements Filter<String> {

    private final AntPathMatcher matcher = new AntPathMatcher();
    private final List<String> patterns = new ArrayList<>();

    public ExcludePathFilter(String excludePatterns) {
        for (String pattern : excludePatterns.split(",")) {
            String trimmed = pattern.trim();
            if (!trimmed.isEmpty()) {
                patterns.add(trimmed);
            }
        }
    }

    @Override
    public boolean filter(String path) {
        if (path == null) {
            return false;
        }
        for (String pattern : patterns) {
            if (matcher.match(pattern, path)) {
                return true;
            }
        }
        return false;
    }
}
