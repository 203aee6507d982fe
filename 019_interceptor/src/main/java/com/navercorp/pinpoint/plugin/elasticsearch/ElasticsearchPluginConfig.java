/*
 * Reads three plugin settings from the profiler config once, at construction. The defaults are: no
 * client event reporting, no charset, and an abnormal search threshold of 100.
 */
package com.navercorp.pinpoint.plugin.elasticsearch;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;

public class ElasticsearchPluginConfig {

    private final boolean reportClientEvent;
    private final String deserializationCharset;
    private final int abnormalSearchThreshold;

    public ElasticsearchPluginConfig(ProfilerConfig config) {
        this.reportClientEvent = config.readBoolean("profiler.elasticsearch.report.client.event", false);
        // null means the JVM default charset
        this.deserializationCharset = config.readString("profiler.elasticsearch.deserialization.charset", null);
        this.abnormalSearchThreshold = config.readInt("profiler.elasticsearch.abnormal.search.threshold", 100);
    }

    public boolean isReportClientEvent() {
        return reportClientEvent;
    }

    public String getDeserializationCharset() {
        return deserializationCharset;
    }

    public int getAbnormalSearchThreshold() {
        return abnormalSearchThreshold;
    }
}
