/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the request mappings the web plug-ins found.
 */
package com.navercorp.pinpoint.bootstrap.context.transaction;

public interface IMappingRegistry {

    /**
     * @param source which plug-in found the mapping (1 Spring MVC handler, 2 a servlet or filter mapping)
     */
    void register(IRequestMappingInfo mappingInfo, int source);

    /** the pattern of the first registered mapping that matches the URI and method, or null */
    String match(String uri, String method);
}
