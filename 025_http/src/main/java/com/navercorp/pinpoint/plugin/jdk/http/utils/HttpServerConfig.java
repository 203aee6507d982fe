/*
 * Keeps the URL exclude filter for the JDK HTTP server plugin, built from
 * profiler.defined.excludeurl when the object is constructed. A listener registered on the same
 * ProfilerConfig rebuilds it whenever changed properties are delivered. An empty value gives a
 * SkipFilter and any other value gives an ExcludePathFilter. Callers read the current filter
 * through the getter.
 */
package com.navercorp.pinpoint.plugin.jdk.http.utils;

import com.navercorp.pinpoint.bootstrap.config.ExcludePathFilter;
import com.navercorp.pinpoint.bootstrap.config.Filter;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.config.SkipFilter;
import com.navercorp.pinpoint.bootstrap.config.listener.DiamondChangeListener;

import java.util.Map;
import java.util.Properties;

public class HttpServerConfig {


    /**
     * Volatile because the listener swaps in a new filter object, possibly from another thread,
     * and readers of the getter must see the latest one without locking.
     */
    private volatile Filter<String> httpServerExcludeUrlFilter;

    public HttpServerConfig(final ProfilerConfig config) {
        // excluded urls come from profiler.defined.excludeurl and are refreshed when the Diamond config changes.
        config.addListener(new UrlExcludeConfigListener());
        String excludeURL = config.readString("profiler.defined.excludeurl", "");
        if(!excludeURL.isEmpty()) {
            this.httpServerExcludeUrlFilter = new ExcludePathFilter(excludeURL);
        }else {
            this.httpServerExcludeUrlFilter = new SkipFilter();
        }
    }

    public Filter<String> getHttpServerExcludeUrlFilter() {
        return httpServerExcludeUrlFilter;
    }

    /**
     * Writes the enclosing instance's field. It rebuilds from the properties passed in, so a
     * missing key counts as empty and falls back to SkipFilter.
     */
    private class UrlExcludeConfigListener implements DiamondChangeListener {



        @Override
        public void action(Properties properties, Map<String, Object> context) {
            String excludeURL = properties.getProperty("profiler.defined.excludeurl", "");
            if (!excludeURL.isEmpty()) {
                HttpServerConfig.this.httpServerExcludeUrlFilter = new ExcludePathFilter(excludeURL);
            } else {
                HttpServerConfig.this.httpServerExcludeUrlFilter = new SkipFilter();
            }
        }
    }

}
