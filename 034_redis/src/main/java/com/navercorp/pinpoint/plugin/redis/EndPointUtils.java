package com.navercorp.pinpoint.plugin.redis;

import com.navercorp.pinpoint.common.plugin.util.HostAndPort;

public class EndPointUtils {

    /**
     * args must hold at least one element; a non-String first argument gives an empty endpoint.
     */
    public static String getEndPoint(Object[] args) {
        if (args[0] instanceof String) {
            String host = (String) args[0];
            int port = getPort(args);
            return HostAndPort.toHostAndPortString(host, port);
        } else {
            return "";
        }
    }

    /**
     * A missing or non-Integer second argument falls back to 6379, so args {"h"} uses port 6379.
     */
    private static int getPort(Object[] args) {
        if (args.length >= 2 && args[1] instanceof Integer) {
            return (Integer) args[1];
        } else {
            return 6379;
        }
    }

}
