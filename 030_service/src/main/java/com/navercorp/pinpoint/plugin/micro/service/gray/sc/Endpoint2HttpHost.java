/*
 * Pairs a registry Endpoint with the HttpHost used to call it, as an immutable value whose
 * equality rests on the HttpHost and on the endpoint's host and port.
 */
package com.navercorp.pinpoint.plugin.micro.service.gray.sc;

import com.navercorp.pinpoint.bootstrap.microservice.xds.Endpoint;
import org.apache.http.HttpHost;

/**
 * A registry endpoint of a service with the HttpClient host it is called at.
 */
public class Endpoint2HttpHost {
    private final HttpHost httpHost;
    private final Endpoint endpoint;

    public Endpoint2HttpHost(HttpHost httpHost, Endpoint endpoint) {
        this.httpHost = httpHost;
        this.endpoint = endpoint;
    }

    public HttpHost getHttpHost() {
        return httpHost;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Endpoint2HttpHost)) {
            return false;
        }
        Endpoint2HttpHost that = (Endpoint2HttpHost) o;
        // Any other Endpoint data is ignored, so two pairs with the same HttpHost and the same
        // endpoint host and port are equal, for example as set members.
        return httpHost.equals(that.httpHost) && endpoint.getHost().equals(that.endpoint.getHost())
                && endpoint.getPort() == that.endpoint.getPort();
    }

    @Override
    public int hashCode() {
        // Hashes the same three values that equals compares, so equal pairs land in the same
        // bucket.
        return 31 * httpHost.hashCode() + endpoint.getHost().hashCode() * 17 + endpoint.getPort();
    }
}
