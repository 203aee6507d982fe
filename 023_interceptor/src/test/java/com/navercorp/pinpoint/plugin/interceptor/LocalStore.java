package com.navercorp.pinpoint.plugin.interceptor;

import java.util.HashMap;
import java.util.Map;

/**
 * Test application class: a map-backed store whose get is the configured "get" call.
 */
public class LocalStore {

    private final Map<String, Object> values = new HashMap<>();

    public void put(String key, int version, Object value) {
        values.put(key + "@" + version, value);
    }

    public Object get(String key, int version) {
        return values.get(key + "@" + version);
    }
}
