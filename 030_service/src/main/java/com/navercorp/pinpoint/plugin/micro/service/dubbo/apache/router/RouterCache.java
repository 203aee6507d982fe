package com.navercorp.pinpoint.plugin.micro.service.dubbo.apache.router;

import com.navercorp.pinpoint.bootstrap.microservice.util.BitList;
import org.apache.dubbo.rpc.Invoker;

import java.util.concurrent.ConcurrentHashMap;

/**
 * What a state router pooled from the invokers: address pools by name (e.g. "available").
 */
public class RouterCache {
    private final ConcurrentHashMap addrPool = new ConcurrentHashMap<String, BitList<Invoker>>();

    public ConcurrentHashMap getAddrPool() {
        return addrPool;
    }
}
