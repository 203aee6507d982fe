/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): a request mapping of a web framework: a path pattern
 * and the HTTP methods it takes ("ALL" for any).
 */
package com.navercorp.pinpoint.bootstrap.context.transaction;

import java.util.Set;

public interface IRequestMappingInfo {

    String getPattern();

    Set<String> getMethods();
}
