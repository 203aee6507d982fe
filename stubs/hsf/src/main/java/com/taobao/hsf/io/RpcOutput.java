/*
 * Stand-in: part of a small working replacement of the HSF RPC framework (com.taobao.hsf is not on Maven Central).
 * The answer channel of a request that came in over TCP.
 */
package com.taobao.hsf.io;

import com.taobao.hsf.domain.HSFResponse;
import com.taobao.hsf.io.netty.tcp.NettyServerStream;

import java.io.IOException;
import java.net.InetSocketAddress;

public class RpcOutput implements Output {

    private final NettyServerStream stream;

    public RpcOutput(NettyServerStream stream) {
        this.stream = stream;
    }

    @Override
    public String targetAddress() {
        InetSocketAddress remote = (InetSocketAddress) stream.getRemoteAddress();
        return remote.getAddress().getHostAddress() + ":" + remote.getPort();
    }

    @Override
    public void writeResponse(HSFResponse response) throws IOException {
        stream.getConnection().write(response);
        stream.getConnection().close();
    }
}
