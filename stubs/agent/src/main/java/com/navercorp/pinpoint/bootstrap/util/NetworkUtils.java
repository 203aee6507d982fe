/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the network address of this host.
 */
package com.navercorp.pinpoint.bootstrap.util;

import com.navercorp.pinpoint.common.util.NetUtils;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    /** the first IPv4 address of an interface that is up and not loopback, else 127.0.0.1 */
    public static String getHostIp() {
        return NetUtils.getLocalV4Ip();
    }
}
