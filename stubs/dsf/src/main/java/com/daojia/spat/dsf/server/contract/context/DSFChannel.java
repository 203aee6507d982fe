/*
 * Stand-in: part of a small working replacement of the DSF RPC framework (com.daojia.spat.dsf is not on Maven Central).
 * The two ends of the connection a request came in on.
 */
package com.daojia.spat.dsf.server.contract.context;

import java.net.Socket;

public class DSFChannel {

    private final Socket socket;

    public DSFChannel(Socket socket) {
        this.socket = socket;
    }

    public String getLocalIP() {
        return socket.getLocalAddress().getHostAddress();
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    public String getRemoteIP() {
        return socket.getInetAddress().getHostAddress();
    }

    public int getRemotePort() {
        return socket.getPort();
    }
}
