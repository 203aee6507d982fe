/*
 * Stand-in: part of a small working replacement of the HSF RPC framework (com.taobao.hsf is not on Maven Central).
 * The server side of a TCP connection (plain sockets here, no Netty).
 */
package com.taobao.hsf.io.netty.tcp;

import com.taobao.hsf.remoting.Connection;

import java.net.SocketAddress;

public class NettyServerStream {

    private final Connection connection;

    public NettyServerStream(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public SocketAddress getLocalAddress() {
        return connection.getLocalAddress();
    }

    public SocketAddress getRemoteAddress() {
        return connection.getRemoteAddress();
    }
}
