/*
 * Stand-in: part of a small working replacement of the DSF RPC framework (com.daojia.spat.dsf is not on Maven Central).
 * An incoming request frame.
 */
package com.daojia.spat.dsf.server.contract.context;

import com.daojia.spat.dsf.protocol.sfp.v1.Protocol;

public class DSFRequest {

    private final Protocol protocol;

    public DSFRequest(Protocol protocol) {
        this.protocol = protocol;
    }

    public Protocol getProtocol() {
        return protocol;
    }
}
