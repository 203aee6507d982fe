package com.navercorp.pinpoint.plugin.hsf.pvtracing;

import com.alibaba.middleware.tracing.config.bean.Group;

import java.util.List;
import java.util.Map;

/**
 * Holds the gray config for HSF providers as given; it is not copied.
 */
public class HSFTracepointBeanFilter {

    private final Map<String, List<Group>> grayConfig;

    public HSFTracepointBeanFilter(Map<String, List<Group>> grayConfig) {
        this.grayConfig = grayConfig;
    }

    public Map<String, List<Group>> getGrayConfig() {
        return grayConfig;
    }
}
