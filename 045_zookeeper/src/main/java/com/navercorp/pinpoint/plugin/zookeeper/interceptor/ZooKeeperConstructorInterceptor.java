package com.navercorp.pinpoint.plugin.zookeeper.interceptor;

import com.github.zkclient.IZkConnection;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;

/**
 * On the com.github.zkclient.ZkClient(IZkConnection, int, ZkSerializer) constructor: stores the connection's
 * servers as the client's end point.
 */
public class ZooKeeperConstructorInterceptor extends ApacheZookeeperInterceptor {

    public ZooKeeperConstructorInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        super(traceContext, descriptor);
    }

    @Override
    protected String connectString(Object arg0) {
        return ((IZkConnection) arg0).getServers();
    }
}
