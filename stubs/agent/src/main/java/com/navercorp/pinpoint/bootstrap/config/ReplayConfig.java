/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the record/replay settings, read from the
 * ProfilerConfig (file named by -Dpinpoint.config, and system properties).
 */
package com.navercorp.pinpoint.bootstrap.config;

import java.util.Objects;

public class ReplayConfig {

    private static volatile ReplayConfig last;

    private final ProfilerConfig profilerConfig;

    private ReplayConfig(ProfilerConfig profilerConfig) {
        this.profilerConfig = Objects.requireNonNull(profilerConfig, "profilerConfig");
    }

    /** one ReplayConfig per ProfilerConfig: the last one asked for is kept */
    public static ReplayConfig getOrCreate(ProfilerConfig profilerConfig) {
        ReplayConfig replayConfig = last;
        if (replayConfig == null || replayConfig.profilerConfig != profilerConfig) {
            replayConfig = new ReplayConfig(profilerConfig);
            last = replayConfig;
        }
        return replayConfig;
    }

    /** the ReplayConfig made last, or null before any */
    public static ReplayConfig current() {
        return last;
    }

    public ProfilerConfig getProfilerConfig() {
        return profilerConfig;
    }

    public boolean isProfilerReplayEnable() {
        return profilerConfig.isProfilerReplayEnable();
    }

    public boolean isProfilerRecordEnable() {
        return profilerConfig.readBoolean("profiler.record.enable", false);
    }

    public boolean isProfilerReplayJunitEnable() {
        return profilerConfig.readBoolean("profiler.replay.junit.enable", false);
    }

    /** the ReplayDatasourceFactory class the agent makes its ReplayDatasource with */
    public String getProfilerReplayDatasourceFactory() {
        return profilerConfig.readString("profiler.replay.datasource.factory",
                "com.dorsavex.trace.yittrace.replay.datasource.builder.ReplayDatasourceFactoryImpl");
    }

    public String getProfilerReplayRemoteDatasourceFactory() {
        return profilerConfig.readString("profiler.replay.remote.datasource.factory",
                "com.dorsavex.trace.yittrace.replay.datasource.tcp.v1.client.TcpReplayDatasourceFactory");
    }

    public String getProfilerReplayLocalDatasourceFactory() {
        return profilerConfig.readString("profiler.replay.local.datasource.factory",
                "com.dorsavex.trace.yittrace.replay.datasource.h2.client.H2ReplayDatasourceFactory");
    }

    /** comma-separated package prefixes whose objects are recorded as values */
    public String getProfilerRecordPackages() {
        return profilerConfig.readString("profiler.record.packages", "");
    }
}
