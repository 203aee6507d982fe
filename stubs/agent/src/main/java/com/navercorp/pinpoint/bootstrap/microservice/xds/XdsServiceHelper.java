/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the endpoints of a service as the service mesh (xDS) knows
 * them. The real agent asks the mesh's control plane; here they are the setting
 * profiler.micro.service.xds.endpoints.<serviceId>, written host:port[:weight][,host:port[:weight]...].
 */
package com.navercorp.pinpoint.bootstrap.microservice.xds;

import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceSettings;

import java.util.ArrayList;
import java.util.List;

public final class XdsServiceHelper {

    private XdsServiceHelper() {
    }

    public static List<Endpoint> getEndpoints(String serviceId) {
        List<Endpoint> endpoints = new ArrayList<Endpoint>();
        String text = MicroServiceSettings.get("profiler.micro.service.xds.endpoints." + serviceId, "");
        for (String item : text.split(",")) {
            String[] parts = item.trim().split(":");
            if (parts.length < 2) {
                continue;
            }
            try {
                double weight = parts.length > 2 ? Double.parseDouble(parts[2]) : 1.0d;
                endpoints.add(new Endpoint(parts[0], Integer.parseInt(parts[1]), serviceId, weight, null));
            } catch (NumberFormatException e) {
                // not an endpoint: left out
            }
        }
        return endpoints;
    }
}
