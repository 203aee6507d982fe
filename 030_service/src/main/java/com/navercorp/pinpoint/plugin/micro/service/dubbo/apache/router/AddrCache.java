package com.navercorp.pinpoint.plugin.micro.service.dubbo.apache.router;

import org.apache.dubbo.rpc.Invoker;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The pooled caches of a state-router chain, by router name, and the invokers they were built from.
 */
public class AddrCache {
    private volatile Map<String, RouterCache> cache = new ConcurrentHashMap<String, RouterCache>();
    private volatile List<Invoker> invokers;

    public Map<String, RouterCache> getCache() {
        return cache;
    }

    public void setCache(Map<String, RouterCache> cache) {
        this.cache = cache;
    }

    public List<Invoker> getInvokers() {
        return invokers;
    }

    public void setInvokers(List<Invoker> invokers) {
        this.invokers = invokers;
    }
}
