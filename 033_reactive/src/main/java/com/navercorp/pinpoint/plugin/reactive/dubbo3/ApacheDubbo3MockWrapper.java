package com.navercorp.pinpoint.plugin.reactive.dubbo3;

import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcException;
import org.apache.dubbo.rpc.cluster.Cluster;
import org.apache.dubbo.rpc.cluster.Directory;

/**
 * Cluster wrapper that ApacheDubbo3MockInterceptor injects into Dubbo 3's Cluster extensions: every cluster invoker
 * it joins is wrapped in an ApacheDubbo3MockInvoker, which answers calls from the mock rules.
 */
public class ApacheDubbo3MockWrapper implements Cluster {
    private final Cluster cluster;

    public ApacheDubbo3MockWrapper(Cluster cluster) {
        this.cluster = cluster;
    }

    @Override
    public <T> Invoker<T> join(Directory<T> directory, boolean buildFilterChain) throws RpcException {
        return new ApacheDubbo3MockInvoker<T>(directory, this.cluster.join(directory, buildFilterChain));
    }
}
