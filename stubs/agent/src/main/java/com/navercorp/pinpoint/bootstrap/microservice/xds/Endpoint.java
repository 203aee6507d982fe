/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): one endpoint of a service (from the xDS fallback or a registry push).
 */
package com.navercorp.pinpoint.bootstrap.microservice.xds;

public class Endpoint {

    private final String host;
    private final int port;
    private final String serviceName;
    private final double weight;
    private final String tag;

    public Endpoint(String host, int port, String serviceName, double weight, String tag) {
        this.host = host;
        this.port = port;
        this.serviceName = serviceName;
        this.weight = weight;
        this.tag = tag;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getServiceName() {
        return serviceName;
    }

    public double getWeight() {
        return weight;
    }

    /** the gray tags of the endpoint, as a JSON list of tags, or null */
    public String getTag() {
        return tag;
    }

    @Override
    public String toString() {
        return serviceName + "@" + host + ":" + port;
    }
}
