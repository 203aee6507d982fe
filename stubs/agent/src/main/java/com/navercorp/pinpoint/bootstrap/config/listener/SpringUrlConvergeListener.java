/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): whether a Spring MVC request's rpc name is converged to its handler pattern. On unless
 * profiler.spring.url.converge.enable is false; URIs matching an Ant pattern of profiler.spring.url.converge.exclude
 * (comma-separated) keep their own name. Read from the system properties, then from the agent's settings (the
 * -Dpinpoint.config file, then the system properties) when the agent starts, and again from each settings change.
 */
package com.navercorp.pinpoint.bootstrap.config.listener;

import com.navercorp.pinpoint.bootstrap.config.ExcludePathFilter;

import java.util.Map;
import java.util.Properties;

public final class SpringUrlConvergeListener implements DiamondChangeListener {

    static final String ENABLE_KEY = "profiler.spring.url.converge.enable";
    static final String EXCLUDE_KEY = "profiler.spring.url.converge.exclude";

    private static final SpringUrlConvergeListener SINGLETON = new SpringUrlConvergeListener(System.getProperties());

    private volatile boolean enable;
    private volatile ExcludePathFilter exclude;

    private SpringUrlConvergeListener(Properties properties) {
        update(properties);
    }

    public static SpringUrlConvergeListener getSingleton() {
        return SINGLETON;
    }

    public boolean converge(String uri) {
        return enable && !exclude.filter(uri);
    }

    @Override
    public void action(Properties properties, Map<String, Object> context) {
        update(properties);
    }

    private void update(Properties properties) {
        this.enable = !"false".equalsIgnoreCase(properties.getProperty(ENABLE_KEY, "true").trim());
        this.exclude = new ExcludePathFilter(properties.getProperty(EXCLUDE_KEY, ""));
    }
}
