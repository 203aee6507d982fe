/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the agent settings: the file named by -Dpinpoint.config
 * overlaid with the system properties.
 */
package com.navercorp.pinpoint.bootstrap.config;

import java.util.Properties;

public interface ProfilerConfig {

    Properties getProperties();

    String readString(String propertyName, String defaultValue);

    int readInt(String propertyName, int defaultValue);

    long readLong(String propertyName, long defaultValue);

    double readDouble(String propertyName, double defaultValue);

    boolean readBoolean(String propertyName, boolean defaultValue);

    String getApplicationName();

    boolean isProfilerReplayEnable();

    boolean isProfilerReplayLocalOnlyEnable();

    boolean isDockerEnv();

    boolean isContainerdEnv();

    boolean isLokiEnable();

    boolean isLokiErrorEnable();

    boolean isLokiWarnEnable();

    boolean isLokiInfoEnable();

    boolean isLokiDebugEnable();

    int getLokiMaxLength();
}
