/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): told the current endpoints of a subscribed service.
 */
package com.navercorp.pinpoint.bootstrap.microservice.registry;

import com.navercorp.pinpoint.bootstrap.microservice.xds.Endpoint;

import java.util.List;

public interface NotifyListener {

    void notify(List<Endpoint> endpoints);
}
