/*
 * Holds the HTTP tracepoints and the gray configuration groups taken from the profiler
 * configuration, and hands both maps back to callers as stored. The usual way to build one is of.
 */
package com.navercorp.pinpoint.plugin.tomcat.pvtracing;

import com.alibaba.middleware.tracing.config.bean.Group;
import com.alibaba.middleware.tracing.tracepoint.HTTPTracepoint;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;

import java.util.List;
import java.util.Map;

public class TracepointBeanFilter {

    /**
     * Tracepoints keyed by string, kept by reference as passed in.
     */
    private final Map<String, HTTPTracepoint> targets;
    private final Map<String, List<Group>> grayConfig;

    public TracepointBeanFilter(Map<String, HTTPTracepoint> targets, Map<String, List<Group>> grayConfig) {
        this.targets = targets;
        this.grayConfig = grayConfig;
    }

    /**
     * Reads getHttpTracePoints and getGrayConfigOpt once and keeps the maps as returned, without
     * copying them.
     */
    public static TracepointBeanFilter of(ProfilerConfig config) {
        return new TracepointBeanFilter(config.getHttpTracePoints(), config.getGrayConfigOpt());
    }

    public Map<String, HTTPTracepoint> getTargets() {
        return targets;
    }

    public Map<String, List<Group>> getGrayConfig() {
        return grayConfig;
    }

}
