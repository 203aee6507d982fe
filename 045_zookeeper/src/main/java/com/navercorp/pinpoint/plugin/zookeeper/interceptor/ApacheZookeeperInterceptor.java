/*
 * Stores a ZooKeeper client's connect string on the instance as its end point, once its
 * constructor has returned normally. This class reads the string straight from the first argument;
 * the zkclient subclasses override connectString to take it from an IZkConnection. The stored
 * one-element list is what ZooKeeperMethodInterceptor reads for each call.
 */
package com.navercorp.pinpoint.plugin.zookeeper.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.plugin.zookeeper.EndPointAccessor;

import java.util.Collections;

/**
 * On an org.apache.zookeeper.ZooKeeper constructor: stores the connect string (the first argument) as the
 * client's end point.
 */
public class ApacheZookeeperInterceptor implements AroundInterceptor {

    protected final TraceContext traceContext;
    protected final MethodDescriptor descriptor;

    public ApacheZookeeperInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        this.traceContext = traceContext;
        this.descriptor = descriptor;
    }

    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        if (throwable == null && target instanceof EndPointAccessor && args != null && args.length > 0 && args[0] != null) {
            ((EndPointAccessor) target)._$PINPOINT$_setEndPoint(Collections.singletonList(connectString(args[0])));
        }
    }

    /** the connect string held by the constructor's first argument */
    protected String connectString(Object arg0) {
        return (String) arg0;
    }
}
