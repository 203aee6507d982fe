/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the registered request mappings, matched with Ant-style
 * patterns; a mapping without methods or with "ALL" takes every method.
 */
package com.navercorp.pinpoint.profiler.context;

import com.navercorp.pinpoint.bootstrap.context.transaction.IMappingRegistry;
import com.navercorp.pinpoint.bootstrap.context.transaction.IRequestMappingInfo;
import com.navercorp.pinpoint.bootstrap.util.spring.AntPathMatcher;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultMappingRegistry implements IMappingRegistry {

    private final AntPathMatcher matcher = new AntPathMatcher();
    private final List<IRequestMappingInfo> mappings = new CopyOnWriteArrayList<>();

    @Override
    public void register(IRequestMappingInfo mappingInfo, int source) {
        if (mappingInfo != null && mappingInfo.getPattern() != null) {
            mappings.add(mappingInfo);
        }
    }

    @Override
    public String match(String uri, String method) {
        for (IRequestMappingInfo mapping : mappings) {
            boolean anyMethod = mapping.getMethods().isEmpty() || mapping.getMethods().contains("ALL");
            if ((anyMethod || mapping.getMethods().contains(method)) && matcher.match(mapping.getPattern(), uri)) {
                return mapping.getPattern();
            }
        }
        return null;
    }
}
