package com.dorsavex.trace.yittrace.replay.datasource.h2.config;

public interface H2ReplayConfigConstants {

    /**
     * whether the h2 data source is enabled, and the h2 db dir
     */
    String ENABLE = "yittrace.replay.local.datasource.h2.enable";
    /**
     * These are property keys, not values, and both share the h2 datasource prefix.
     */
    String DIR  = "yittrace.replay.local.datasource.h2.dir";
}
