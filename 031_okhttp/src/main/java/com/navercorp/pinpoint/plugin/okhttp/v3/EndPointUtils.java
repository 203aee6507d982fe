/*
 * Returns -1 for non-positive or default ports, so getPort(80, 80) gives -1 and getPort(8080, 80)
 * gives 8080.
 */
package com.navercorp.pinpoint.plugin.okhttp.v3;

public class EndPointUtils {
    public static int getPort(int port, int defaultPort) {
        if (port <= 0) {
            return -1;
        } else if (port == defaultPort) {
            return -1;
        } else {
            return port;
        }
    }
}
