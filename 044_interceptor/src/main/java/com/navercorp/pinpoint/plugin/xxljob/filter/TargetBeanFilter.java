/*
 * Remembers, by class name, which bean-class job handlers have been instrumented. The backing set
 * is a ConcurrentHashMap key set, so lookups and adds from several threads need no lock, and
 * adding a name twice keeps one entry.
 */
package com.navercorp.pinpoint.plugin.xxljob.filter;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The bean-class job handlers already instrumented, by class name.
 */
public class TargetBeanFilter {

    private final Set<String> transformed = ConcurrentHashMap.newKeySet();

    public boolean isTransformed(String className) {
        return transformed.contains(className);
    }

    public void addTransformed(String className) {
        transformed.add(className);
    }
}
