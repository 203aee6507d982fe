/*
 * Stand-in: part of a small working replacement of the HSF RPC framework (com.taobao.hsf is not on Maven Central).
 * The answer channel of a request that came in over HTTP: the response body is the serialized HSFResponse.
 */
package com.taobao.hsf.io.netty.http.output;

import com.sun.net.httpserver.HttpExchange;
import com.taobao.hsf.domain.HSFResponse;
import com.taobao.hsf.io.Output;
import com.taobao.hsf.io.netty.http.domain.HttpRpcRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class InterceptOutput implements Output {

    private final HttpRpcRequest httpRequest;
    private final HttpExchange exchange;

    public InterceptOutput(HttpRpcRequest httpRequest, HttpExchange exchange) {
        this.httpRequest = httpRequest;
        this.exchange = exchange;
    }

    @Override
    public String targetAddress() {
        return exchange.getRemoteAddress().getAddress().getHostAddress() + ":" + exchange.getRemoteAddress().getPort();
    }

    @Override
    public void writeResponse(HSFResponse response) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(body)) {
            out.writeObject(response);
        }
        exchange.sendResponseHeaders(200, body.size());
        try (OutputStream out = exchange.getResponseBody()) {
            body.writeTo(out);
        }
    }
}
