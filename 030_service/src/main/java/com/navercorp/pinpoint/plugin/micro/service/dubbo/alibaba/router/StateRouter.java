/*
 * Defines a router step that precomputes state for a list of invokers with pool, stored under
 * getName. It later narrows a BitList of invokers using that cached RouterCache instead of
 * recomputing on every call.
 */
package com.navercorp.pinpoint.plugin.micro.service.dubbo.alibaba.router;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcException;
import com.navercorp.pinpoint.bootstrap.microservice.util.BitList;

import java.util.List;

public interface StateRouter extends Comparable<StateRouter> {

    <T> BitList<Invoker<T>> route(BitList<Invoker<T>> invokers, RouterCache<T> cache, URL url, Invocation invocation) throws RpcException;

    String getName();

    <T> void notify(List<Invoker<T>> invokers);

    boolean shouldRePool();

    <T> RouterCache<T> pool(List<Invoker<T>> invokers);
}
