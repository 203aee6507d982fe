/*
 * Stands in for a Jedis Transaction using a list of prebuilt Response objects: addResponse appends
 * to it, exec and execGetResponse read it, and discard empties it.
 */
package com.navercorp.pinpoint.plugin.redis.response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import redis.clients.jedis.Client;
import redis.clients.jedis.Response;
import redis.clients.jedis.Transaction;

/**
 * Transaction whose exec returns the values of the responses added to it.
 */
public class ReplayTransaction extends Transaction {

    private List<Response<?>> responses = new ArrayList<Response<?>>();

    public ReplayTransaction(final Client client) {
        super(client);
    }

    public void addResponse(final Response<?> response) {
        this.responses.add(response);
    }

    @Override
    public List<Object> exec() {
        List<Object> objects = new ArrayList<Object>(this.responses.size());
        // Values come out in the order their responses were added.
        for (Response<?> respons : this.responses) {
            objects.add(respons.get());
        }
        return objects;
    }

    @Override
    public List<Response<?>> execGetResponse() {
        // This is a read-only view of the live list, so later addResponse or discard calls show
        // through it.
        return Collections.unmodifiableList(this.responses);
    }

    @Override
    public String discard() {
        // After clearing, exec returns an empty list.
        this.responses.clear();
        return "ReplayTransaction discard clear";
    }

}
