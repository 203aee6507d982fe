/*
 * Stand-in: part of a small working replacement of the HSF RPC framework (com.taobao.hsf is not on Maven Central).
 * The address of a provider (HSF 2.1).
 */
package com.taobao.hsf.remoting;

public class RemotingURL {

    private final String host;
    private final int port;

    public RemotingURL(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
