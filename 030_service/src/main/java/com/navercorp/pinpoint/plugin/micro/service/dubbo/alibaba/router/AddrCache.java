package com.navercorp.pinpoint.plugin.micro.service.dubbo.alibaba.router;

import com.alibaba.dubbo.rpc.Invoker;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The pooled caches of a state-router chain, by router name, and the invokers they were built from.
 */
public class AddrCache<T> {
    private volatile Map<String, RouterCache<T>> cache = new ConcurrentHashMap<String, RouterCache<T>>();
    private volatile List<Invoker<T>> invokers;

    public Map<String, RouterCache<T>> getCache() {
        return cache;
    }

    public void setCache(Map<String, RouterCache<T>> cache) {
        this.cache = cache;
    }

    public List<Invoker<T>> getInvokers() {
        return invokers;
    }

    public void setInvokers(List<Invoker<T>> invokers) {
        this.invokers = invokers;
    }
}
