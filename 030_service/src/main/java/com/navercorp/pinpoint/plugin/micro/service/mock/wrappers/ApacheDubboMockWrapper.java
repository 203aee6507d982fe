package com.navercorp.pinpoint.plugin.micro.service.mock.wrappers;

import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcException;
import org.apache.dubbo.rpc.cluster.Cluster;
import org.apache.dubbo.rpc.cluster.Directory;

/**
 * Cluster wrapper that the mock interceptor injects into Dubbo's Cluster extensions: every cluster invoker it
 * joins is wrapped in a ApacheDubboMockInvoker, which answers calls from the mock rules.
 */
public class ApacheDubboMockWrapper implements Cluster {
    private final Cluster cluster;

    public ApacheDubboMockWrapper(Cluster cluster) {
        this.cluster = cluster;
    }

    @Override
    public <T> Invoker<T> join(Directory<T> directory) throws RpcException {
        return new ApacheDubboMockInvoker<T>(directory, this.cluster.join(directory));
    }
}
