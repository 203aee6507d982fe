package com.navercorp.pinpoint.plugin.zookeeper.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import org.I0Itec.zkclient.IZkConnection;

/**
 * On the org.I0Itec.zkclient.ZkClient(IZkConnection, int, ZkSerializer) constructor: stores the connection's
 * servers as the client's end point.
 */
public class SgroschupfZooKeeperConstructorInterceptor extends ApacheZookeeperInterceptor {

    public SgroschupfZooKeeperConstructorInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        super(traceContext, descriptor);
    }

    @Override
    protected String connectString(Object arg0) {
        return ((IZkConnection) arg0).getServers();
    }
}
