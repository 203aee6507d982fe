/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): a Dubbo state-router chain the agent can ask to rebuild.
 */
package com.navercorp.pinpoint.bootstrap.microservice.outlier;

public interface IStateRouterChain {

    void loop(boolean notify);
}
