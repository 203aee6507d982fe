package com.navercorp.pinpoint.plugin.micro.service.dubbo.alibaba.router;

import com.navercorp.pinpoint.bootstrap.microservice.util.BitList;
import com.alibaba.dubbo.rpc.Invoker;

import java.util.concurrent.ConcurrentHashMap;

/**
 * What a state router pooled from the invokers: address pools by name (e.g. "available").
 */
public class RouterCache<T> {
    private final ConcurrentHashMap<String, BitList<Invoker<T>>> addrPool = new ConcurrentHashMap<String, BitList<Invoker<T>>>();

    public ConcurrentHashMap<String, BitList<Invoker<T>>> getAddrPool() {
        return addrPool;
    }
}
