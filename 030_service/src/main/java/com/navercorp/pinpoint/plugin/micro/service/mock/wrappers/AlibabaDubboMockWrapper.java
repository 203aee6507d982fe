package com.navercorp.pinpoint.plugin.micro.service.mock.wrappers;

import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.cluster.Cluster;
import com.alibaba.dubbo.rpc.cluster.Directory;

/**
 * Cluster wrapper that the mock interceptor injects into Dubbo's Cluster extensions: every cluster invoker it
 * joins is wrapped in a AlibabaDubboMockInvoker, which answers calls from the mock rules.
 */
public class AlibabaDubboMockWrapper implements Cluster {
    private final Cluster cluster;

    public AlibabaDubboMockWrapper(Cluster cluster) {
        this.cluster = cluster;
    }

    @Override
    public <T> Invoker<T> join(Directory<T> directory) throws RpcException {
        return new AlibabaDubboMockInvoker<T>(directory, this.cluster.join(directory));
    }
}
