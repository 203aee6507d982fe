package com.drarenor.athena.utils.applicationCopy;

import com.drarenor.athena.mongodb.domain.application.ApplicationCopyCodeMapping;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects, on the current thread, the code mappings (source code to new code per collection) that
 * an application copy makes. Collecting starts with init(); before it get() is null and add()
 * records nothing.
 */
public class ApplicationCopyLocal {

    private static final ThreadLocal<List<ApplicationCopyCodeMapping>> MAPPINGS = new ThreadLocal<>();

    private ApplicationCopyLocal() {
    }

    /**
     * Starts a new collection on this thread, dropping what an earlier copy left.
     */
    public static void init() {
        MAPPINGS.set(new ArrayList<>());
    }

    public static List<ApplicationCopyCodeMapping> get() {
        return MAPPINGS.get();
    }

    public static void add(ApplicationCopyCodeMapping mapping) {
        List<ApplicationCopyCodeMapping> mappings = MAPPINGS.get();
        if (mappings != null) {
            mappings.add(mapping);
        }
    }
}
