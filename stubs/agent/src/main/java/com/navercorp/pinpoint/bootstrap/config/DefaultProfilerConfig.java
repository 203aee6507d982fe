/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): ProfilerConfig over a Properties object; the keys
 * are listed in the README.
 */
package com.navercorp.pinpoint.bootstrap.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class DefaultProfilerConfig implements ProfilerConfig {

    private final Properties properties;

    public DefaultProfilerConfig(Properties properties) {
        this.properties = properties;
    }

    /** the file named by -Dpinpoint.config (if any), then the system properties over it */
    public static DefaultProfilerConfig load() {
        Properties properties = new Properties();
        String file = System.getProperty("pinpoint.config");
        if (file != null) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
        properties.putAll(System.getProperties());
        return new DefaultProfilerConfig(properties);
    }

    @Override
    public Properties getProperties() {
        return properties;
    }

    @Override
    public String readString(String propertyName, String defaultValue) {
        String value = properties.getProperty(propertyName);
        return value == null ? defaultValue : value.trim();
    }

    @Override
    public int readInt(String propertyName, int defaultValue) {
        String value = readString(propertyName, null);
        return value == null || value.isEmpty() ? defaultValue : Integer.parseInt(value);
    }

    @Override
    public long readLong(String propertyName, long defaultValue) {
        String value = readString(propertyName, null);
        return value == null || value.isEmpty() ? defaultValue : Long.parseLong(value);
    }

    @Override
    public double readDouble(String propertyName, double defaultValue) {
        String value = readString(propertyName, null);
        return value == null || value.isEmpty() ? defaultValue : Double.parseDouble(value);
    }

    @Override
    public boolean readBoolean(String propertyName, boolean defaultValue) {
        String value = readString(propertyName, null);
        return value == null || value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
    }

    @Override
    public String getApplicationName() {
        return readString("profiler.applicationName", "app");
    }

    @Override
    public boolean isProfilerReplayEnable() {
        return readBoolean("profiler.replay.enable", false);
    }

    @Override
    public boolean isProfilerReplayLocalOnlyEnable() {
        return readBoolean("profiler.replay.local.only.enable", false);
    }

    @Override
    public boolean isDockerEnv() {
        return readBoolean("profiler.env.docker", false);
    }

    @Override
    public boolean isContainerdEnv() {
        return readBoolean("profiler.env.containerd", false);
    }

    @Override
    public boolean isLokiEnable() {
        return readBoolean("profiler.loki.enable", false);
    }

    @Override
    public boolean isLokiErrorEnable() {
        return readBoolean("profiler.loki.error.enable", true);
    }

    @Override
    public boolean isLokiWarnEnable() {
        return readBoolean("profiler.loki.warn.enable", true);
    }

    @Override
    public boolean isLokiInfoEnable() {
        return readBoolean("profiler.loki.info.enable", false);
    }

    @Override
    public boolean isLokiDebugEnable() {
        return readBoolean("profiler.loki.debug.enable", false);
    }

    @Override
    public int getLokiMaxLength() {
        return readInt("profiler.loki.max.length", 4096);
    }
}
