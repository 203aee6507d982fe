package com.navercorp.pinpoint.plugin.zookeeper.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;

/**
 * Records an org.I0Itec.zkclient.ZkClient call as a ZOOKEEPER span event, as ZooKeeperMethodInterceptor does.
 */
public class SgroschupfZooKeeperMethodInterceptor extends ZooKeeperMethodInterceptor {

    public SgroschupfZooKeeperMethodInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        super(traceContext, descriptor);
    }
}
