/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): ProfilerConfig over a Properties object; the keys
 * are listed in the README. update(Properties) replaces the settings and tells the listeners (addListener).
 * IConfig reads take the specific key, else the general key, else the default.
 * User methods (getUserMethods): one key per method, profiler.user.method.<full method name, e.g.
 * com.acme.Shop.order>=<enable>[,<entry>[,<tags>]] (booleans; tags is the rest of the value, default "").
 * HTTP tracepoints (getHttpTracePoints): profiler.tracepoint.http.<name>=<Ant pattern of the URI>; gray groups
 * (getGrayConfigOpt): profiler.gray.<tag key>=<group>:<ip>[|<ip>...][;<group>:...].
 */
package com.navercorp.pinpoint.bootstrap.config;

import com.alibaba.middleware.tracing.config.bean.Group;
import com.alibaba.middleware.tracing.tracepoint.HTTPTracepoint;
import com.navercorp.pinpoint.bootstrap.arms.MethodBean;
import com.navercorp.pinpoint.bootstrap.config.listener.DiamondChangeListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultProfilerConfig implements ProfilerConfig {

    static final String USER_METHOD_PREFIX = "profiler.user.method.";

    private final Properties properties;
    private final List<DiamondChangeListener> listeners = new CopyOnWriteArrayList<>();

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

    @Override
    public String readString(String specificKey, String key, String defaultValue) {
        return readString(specificKey, readString(key, defaultValue));
    }

    @Override
    public boolean readBoolean(String specificKey, String key, boolean defaultValue) {
        return readBoolean(specificKey, readBoolean(key, defaultValue));
    }

    @Override
    public long readLong(String specificKey, String key, long defaultValue) {
        return readLong(specificKey, readLong(key, defaultValue));
    }

    @Override
    public int readInt(String specificKey, String key, int defaultValue) {
        return readInt(specificKey, readInt(key, defaultValue));
    }

    @Override
    public Map<String, MethodBean> getUserMethods() {
        Map<String, MethodBean> methods = new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            if (name.startsWith(USER_METHOD_PREFIX) && name.length() > USER_METHOD_PREFIX.length()) {
                String[] parts = readString(name, "").split("\\s*,\\s*", 3);
                methods.put(name.substring(USER_METHOD_PREFIX.length()), new MethodBean(Boolean.parseBoolean(parts[0]),
                        parts.length > 1 && Boolean.parseBoolean(parts[1]), parts.length > 2 ? parts[2] : ""));
            }
        }
        return methods;
    }

    @Override
    public Map<String, HTTPTracepoint> getHttpTracePoints() {
        Map<String, HTTPTracepoint> tracepoints = new HashMap<>();
        for (Map.Entry<String, String> e : withPrefix("profiler.tracepoint.http.").entrySet()) {
            tracepoints.put(e.getKey(), new HTTPTracepoint(e.getValue()));
        }
        return tracepoints;
    }

    @Override
    public Map<String, List<Group>> getGrayConfigOpt() {
        Map<String, List<Group>> gray = new HashMap<>();
        for (Map.Entry<String, String> e : withPrefix("profiler.gray.").entrySet()) {
            List<Group> groups = new ArrayList<>();
            for (String group : e.getValue().split(";")) {
                String[] nameAndIps = group.split(":", 2);
                if (nameAndIps.length == 2) {
                    groups.add(new Group(nameAndIps[0].trim(), Arrays.asList(nameAndIps[1].trim().split("\\s*\\|\\s*"))));
                }
            }
            gray.put(e.getKey(), groups);
        }
        return gray;
    }

    /** the settings under the prefix, by the rest of their key */
    private Map<String, String> withPrefix(String prefix) {
        Map<String, String> values = new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            if (name.startsWith(prefix) && name.length() > prefix.length()) {
                values.put(name.substring(prefix.length()), readString(name, ""));
            }
        }
        return values;
    }

    @Override
    public void addListener(DiamondChangeListener listener) {
        listeners.add(listener);
    }

    /** replaces the settings with the given ones and tells every listener */
    public void update(Properties settings) {
        synchronized (properties) {
            properties.clear();
            properties.putAll(settings);
        }
        for (DiamondChangeListener listener : listeners) {
            listener.action(properties, Collections.emptyMap());
        }
    }
}
