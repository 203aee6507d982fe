/*
 * Stand-in: part of a small working replacement of the DSF RPC framework (com.daojia.spat.dsf is not on Maven Central).
 * The frame sent over the connection; its entity is a RequestProtocol or a ResponseProtocol.
 */
package com.daojia.spat.dsf.protocol.sfp.v1;

import java.io.Serializable;

public class Protocol implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object sdpEntity;

    public Protocol(Object sdpEntity) {
        this.sdpEntity = sdpEntity;
    }

    public Object getSdpEntity() {
        return sdpEntity;
    }
}
