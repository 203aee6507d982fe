/*
 * Shared base for filters that hold a name, a set of API checks and a logging flag. Subclasses
 * decide how exist matches an API against the set and how isReplay uses that answer. logAll adds
 * one map per filter to the caller's list.
 */
package com.navercorp.pinpoint.yittrace.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseReplayFilter<ApiCheck> implements CommandReplayFilter {

    private static final Logger LOGGER = LoggerFactory.getLogger(KeyReplayFilter.class.getName());
    private final String name;
    private final Set<ApiCheck> apiChecks;
    /**
     * Volatile, so logging can be switched from another thread while filters are being checked.
     */
    private volatile boolean logger;

    public BaseReplayFilter(String name, Set<ApiCheck> apiChecks) {
        // A null name or null set fails here with a NullPointerException. The set is stored as
        // given, not copied.
        this.name = Objects.requireNonNull(name, "name must no be null");
        this.apiChecks = Objects.requireNonNull(apiChecks, "apiChecks must no be null");
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void logAll(List<Map> info) {
        Map map = new HashMap<>();
        map.put("name", this.name);
        // Each check is listed by its toString; for a Pattern this is its regex source.
        final List<String> apis = new ArrayList<>(apiChecks.size());
        map.put("apiChecks", apis);
        for (ApiCheck api : apiChecks) {
            apis.add(api.toString());
        }
        map.put("isLogger", logger);
        info.add(map);
    }


    @Override
    public void setLogger(boolean logger) {
        this.logger = logger;
    }

    /**
     * Returns the stored set itself, so subclasses see any later change to it.
     */
    protected Set<ApiCheck> getApiChecks() {
        return apiChecks;
    }

    protected boolean isLogger() {
        return logger;
    }
}
