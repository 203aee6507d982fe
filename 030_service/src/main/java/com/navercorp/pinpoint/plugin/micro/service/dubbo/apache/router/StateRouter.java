package com.navercorp.pinpoint.plugin.micro.service.dubbo.apache.router;

import com.navercorp.pinpoint.bootstrap.microservice.util.BitList;

import java.util.List;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcException;

/**
 * Routers are applied in their natural order, and each one's route() gets the previous router's
 * output. A router that has nothing to filter returns its input unchanged.
 */
public interface StateRouter extends Comparable<StateRouter> {
    /**
     * this method can be empty, just return invokerList.
     * @return invokerList
     */
    <T> BitList<Invoker<T>> route(BitList<Invoker<T>> invokerList, RouterCache routerCache, URL url, Invocation invocation)
        throws RpcException;

    String getName();

    /**
     * Notify invokers
     */
    <T> void notify(List<Invoker<T>> invokers);

    /**
     * Whether the cached info must be pooled again on every cache rebuild
     * @return true or false
     */
    boolean shouldRePool();

    /**
     * Pool the 'addr to routers' info which is cached
     */
    <T> RouterCache pool(List<Invoker<T>> invokers);
}
