/*
 * Stand-in: part of a small working replacement of the HSF RPC framework (com.taobao.hsf is not on Maven Central).
 * The HTTP request a call came in with; header names are matched ignoring case.
 */
package com.taobao.hsf.io.netty.http.domain;

import java.util.Map;
import java.util.TreeMap;

public class HttpRpcRequest {

    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public HttpRpcRequest(Map<String, String> headers) {
        this.headers.putAll(headers);
    }

    public Map<String, String> headers() {
        return headers;
    }
}
