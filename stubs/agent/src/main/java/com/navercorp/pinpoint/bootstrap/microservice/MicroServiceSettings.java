/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): where the micro-service holders read their
 * switches and rules. The real agent gets them pushed by its control server; here a key is read from the system
 * properties (so a running program may change it), then from the agent settings (-Dpinpoint.config file).
 */
package com.navercorp.pinpoint.bootstrap.microservice;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.DefaultTraceContext;

public final class MicroServiceSettings {

    private MicroServiceSettings() {
    }

    public static String get(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            DefaultTraceContext context = Agent.getTraceContext();
            ProfilerConfig config = context == null ? null : context.getProfilerConfig();
            value = config == null ? null : config.readString(key, null);
        }
        return value == null || value.trim().isEmpty() ? defaultValue : value.trim();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return Boolean.parseBoolean(get(key, String.valueOf(defaultValue)));
    }

    public static int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(get(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long getLong(String key, long defaultValue) {
        try {
            return Long.parseLong(get(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static double getDouble(String key, double defaultValue) {
        try {
            return Double.parseDouble(get(key, String.valueOf(defaultValue)));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
