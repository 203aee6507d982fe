/*
 * Bundles the HTTP tracepoints and the gray-release group lists from one ProfilerConfig, so
 * Undertow tracing code can get both from a single object. Both maps are stored exactly as given,
 * with no copy and no null check.
 */
package com.navercorp.pinpoint.plugin.undertow.pvtracing;

import com.alibaba.middleware.tracing.config.bean.Group;
import com.alibaba.middleware.tracing.tracepoint.HTTPTracepoint;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;

import java.util.List;
import java.util.Map;

public class UndertowTracepointBeanFilter {
    private final Map<String, HTTPTracepoint> targets;
    /**
     * 灰度配置
     */
    private final Map<String, List<Group>> grayConfig;

    public UndertowTracepointBeanFilter(Map<String, HTTPTracepoint> targets, Map<String, List<Group>> grayConfig) {
        this.targets = targets;
        this.grayConfig = grayConfig;
    }

    /**
     * Passes the results of getHttpTracePoints and getGrayConfigOpt straight through, so either
     * map may be null if the config returns null.
     */
    public static UndertowTracepointBeanFilter of(ProfilerConfig config) {
        return new UndertowTracepointBeanFilter(config.getHttpTracePoints(), config.getGrayConfigOpt());
    }

    public Map<String, HTTPTracepoint> getTargets() {
        return targets;
    }

    public Map<String, List<Group>> getGrayConfig() {
        return grayConfig;
    }
}
