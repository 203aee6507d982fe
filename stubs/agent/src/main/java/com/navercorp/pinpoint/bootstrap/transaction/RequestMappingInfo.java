/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): a path pattern with its HTTP methods.
 */
package com.navercorp.pinpoint.bootstrap.transaction;

import com.navercorp.pinpoint.bootstrap.context.transaction.IRequestMappingInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class RequestMappingInfo implements IRequestMappingInfo {

    private final String pattern;
    private final Set<String> methods;

    public RequestMappingInfo(String pattern, String[] methods) {
        this(pattern, new LinkedHashSet<>(Arrays.asList(methods)));
    }

    public RequestMappingInfo(String pattern, Set<String> methods) {
        this.pattern = pattern;
        this.methods = Collections.unmodifiableSet(new LinkedHashSet<>(methods));
    }

    @Override
    public String getPattern() {
        return pattern;
    }

    @Override
    public Set<String> getMethods() {
        return methods;
    }

    @Override
    public String toString() {
        return methods + " " + pattern;
    }
}
