/*
 * Stand-in: part of a small working replacement of the HSF RPC framework (com.taobao.hsf is not on Maven Central).
 * Where an HSF 2.2 provider writes its answer (TCP: RpcOutput, HTTP: InterceptOutput).
 */
package com.taobao.hsf.io;

import com.taobao.hsf.domain.HSFResponse;

import java.io.IOException;

public interface Output {

    /** the caller's address, ip:port */
    String targetAddress();

    void writeResponse(HSFResponse response) throws IOException;
}
