package com.navercorp.pinpoint.plugin.reactive.gateway;

import com.netflix.loadbalancer.ConfigurationBasedServerList;
import com.netflix.loadbalancer.Server;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The test route's Ribbon server list (listOfServers), counting how often the balancer refreshes it. */
public class CountingServerList extends ConfigurationBasedServerList {

    static final AtomicInteger UPDATES = new AtomicInteger();

    @Override
    public List<Server> getUpdatedListOfServers() {
        UPDATES.incrementAndGet();
        return super.getUpdatedListOfServers();
    }
}
