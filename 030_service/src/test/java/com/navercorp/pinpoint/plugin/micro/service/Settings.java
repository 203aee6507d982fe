package com.navercorp.pinpoint.plugin.micro.service;

import com.navercorp.pinpoint.bootstrap.config.DefaultProfilerConfig;
import com.navercorp.pinpoint.profiler.stub.Agent;

import java.util.Properties;

/** Changes a micro-service setting the way a running program does (system property) and tells the agent's listeners. */
public final class Settings {

    private Settings() {
    }

    public static void set(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
        DefaultProfilerConfig config = (DefaultProfilerConfig) Agent.getTraceContext().getProfilerConfig();
        Properties copy = new Properties();
        copy.putAll(config.getProperties());
        config.update(copy);
    }
}
