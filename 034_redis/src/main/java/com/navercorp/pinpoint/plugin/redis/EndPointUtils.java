/*
 * Builds a host-and-port endpoint string from the first constructor-style argument, handling four
 * argument shapes and returning an empty string for anything else.
 */
package com.navercorp.pinpoint.plugin.redis;

import com.navercorp.pinpoint.common.plugin.util.HostAndPort;
import redis.clients.jedis.JedisSocketFactory;

import java.net.URI;

public class EndPointUtils {

    /**
     * args must hold at least one element: a host (String), a Jedis HostAndPort, a URI or a JedisSocketFactory;
     * any other first argument gives an empty endpoint.
     */
    public static String getEndPoint(Object[] args) {
        // A host string takes its port from the second argument, e.g. {"localhost", 7000} gives
        // port 7000 while {"localhost"} falls back to 6379.
        if (args[0] instanceof String) {
            String host = (String) args[0];
            int port = getPort(args);
            return HostAndPort.toHostAndPortString(host, port);
        } else if (args[0] instanceof redis.clients.jedis.HostAndPort) {
            redis.clients.jedis.HostAndPort hostAndPort = (redis.clients.jedis.HostAndPort) args[0];
            return HostAndPort.toHostAndPortString(hostAndPort.getHost(), hostAndPort.getPort());
        } else if (args[0] instanceof URI) {
            URI uri = (URI) args[0];
            // URI.getPort returns -1 when the URI names no port, and that value is passed on as
            // is.
            return HostAndPort.toHostAndPortString(uri.getHost(), uri.getPort());
        } else if (args[0] instanceof JedisSocketFactory) {
            JedisSocketFactory socketFactory = (JedisSocketFactory) args[0];
            return HostAndPort.toHostAndPortString(socketFactory.getHost(), socketFactory.getPort());
        } else {
            return "";
        }
    }

    private static int getPort(Object[] args) {
        // The port is used only when it is boxed as an Integer; a null, a String or any other type
        // gives 6379.
        if (args.length >= 2 && args[1] instanceof Integer) {
            return (Integer) args[1];
        } else {
            return 6379;
        }
    }

}
