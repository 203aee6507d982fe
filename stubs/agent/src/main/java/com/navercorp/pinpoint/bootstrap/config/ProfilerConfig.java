/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the agent settings: the file named by -Dpinpoint.config
 * overlaid with the system properties.
 */
package com.navercorp.pinpoint.bootstrap.config;

import com.alibaba.middleware.tracing.config.bean.Group;
import com.alibaba.middleware.tracing.tracepoint.HTTPTracepoint;
import com.navercorp.pinpoint.bootstrap.arms.MethodBean;
import com.navercorp.pinpoint.bootstrap.config.listener.DiamondChangeListener;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface ProfilerConfig extends IConfig {

    Properties getProperties();

    String readString(String propertyName, String defaultValue);

    int readInt(String propertyName, int defaultValue);

    long readLong(String propertyName, long defaultValue);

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

    /** the user methods to trace, by full method name */
    Map<String, MethodBean> getUserMethods();

    /** the listener is told the new settings each time they change */
    void addListener(DiamondChangeListener listener);

    /** the HTTP tracepoints by name: profiler.tracepoint.http.<name>=<Ant pattern of the URI> */
    Map<String, HTTPTracepoint> getHttpTracePoints();

    /** the gray groups by tag key: profiler.gray.<tag key>=<group>:<ip>[|<ip>...][;<group>:...] */
    Map<String, List<Group>> getGrayConfigOpt();
}
