/*
 * Stand-in: part of a small working replacement of the HSF RPC framework (com.taobao.hsf is not on Maven Central).
 * Where an HSF 2.1 provider writes its answer: the connection the request came in on.
 */
package com.taobao.hsf.remoting.server.output;

import com.taobao.hsf.domain.HSFResponse;
import com.taobao.hsf.remoting.Connection;

import java.io.IOException;

public class ServerOutput {

    private final Connection connection;

    public ServerOutput(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public void writeResponse(HSFResponse response) throws IOException {
        connection.write(response);
        connection.close();
    }
}
