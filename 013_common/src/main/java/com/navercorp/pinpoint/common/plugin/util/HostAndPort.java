package com.navercorp.pinpoint.common.plugin.util;

public final class HostAndPort {

    private HostAndPort() {
    }

    /**
     * "host:port"; just the host when the port is negative (not known).
     */
    public static String toHostAndPortString(String host, int port) {
        if (port < 0) {
            return host;
        }
        return host + ":" + port;
    }
}
