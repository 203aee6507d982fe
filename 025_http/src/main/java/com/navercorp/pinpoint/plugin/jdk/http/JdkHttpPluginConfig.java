/*
 * Reads the plug-in's profiler.jdk.http.param setting once at construction, defaulting to true
 * when it is unset, and exposes it with a readable toString.
 */
package com.navercorp.pinpoint.plugin.jdk.http;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;

public class JdkHttpPluginConfig {

    private final boolean param;

    public JdkHttpPluginConfig(ProfilerConfig config) {
        this.param = config.readBoolean("profiler.jdk.http.param", true);
    }

    public boolean isParam() {
        return param;
    }

    @Override
    public String toString() {
        return "JdkHttpPluginConfig{" +
                "param=" + param +
                '}';
    }
}
