/*
 * Stand-in: part of a small working replacement of the DSF RPC framework (com.daojia.spat.dsf is not on Maven Central).
 * One request on the server: the request, the response being built and the connection.
 */
package com.daojia.spat.dsf.server.contract.context;

public class DSFContext {

    private final DSFRequest dsfRequest;
    private final DSFResponse dsfResponse;
    private final DSFChannel channel;

    public DSFContext(DSFRequest dsfRequest, DSFResponse dsfResponse, DSFChannel channel) {
        this.dsfRequest = dsfRequest;
        this.dsfResponse = dsfResponse;
        this.channel = channel;
    }

    public DSFRequest getDsfRequest() {
        return dsfRequest;
    }

    public DSFResponse getDsfResponse() {
        return dsfResponse;
    }

    public DSFChannel getChannel() {
        return channel;
    }
}
