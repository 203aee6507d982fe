/*
 * Turns each woven client call into a ZOOKEEPER span event. The service type is set before the
 * call; after it come the API, a String first argument, the exception and the end point. The end
 * point comes from the list that a constructor interceptor stored on the client. A client without
 * that list gets no end point or destination.
 */
package com.navercorp.pinpoint.plugin.zookeeper.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.SpanEventSimpleAroundInterceptorForPlugin;
import com.navercorp.pinpoint.bootstrap.pair.NameIntValuePair;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.plugin.zookeeper.EndPointAccessor;
import com.navercorp.pinpoint.plugin.zookeeper.ZookeeperConstants;
import com.navercorp.pinpoint.plugin.zookeeper.ZookeeperRequest;

import java.util.List;

/**
 * Records a client call as a ZOOKEEPER span event: the API, the first argument (the node path for most
 * calls), the exception, and the client's end point (first server, host:port) and connect string
 * (destination).
 */
public class ZooKeeperMethodInterceptor extends SpanEventSimpleAroundInterceptorForPlugin {

    public ZooKeeperMethodInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        super(traceContext, descriptor);
    }

    @Override
    protected void doInBeforeTrace(SpanEventRecorder recorder, Object target, Object[] args) {
        recorder.recordServiceType(ZookeeperConstants.ZOOKEEPER);
    }

    @Override
    protected void doInAfterTrace(SpanEventRecorder recorder, Object target, Object[] args, Object result, Throwable throwable) {
        recorder.recordApi(getMethodDescriptor());
        // Only a String first argument is kept, so a call whose first argument has another type
        // records no args[0].
        if (args != null && args.length > 0 && args[0] instanceof String) {
            recorder.recordAttribute(AnnotationKey.ARGS0, (String) args[0]);
        }
        recorder.recordException(throwable);
        // Null when the client class was never given the accessor field, or when its constructor
        // interceptor stored nothing.
        List<String> addresses = target instanceof EndPointAccessor ? ((EndPointAccessor) target)._$PINPOINT$_getEndPoint() : null;
        if (addresses != null && !addresses.isEmpty()) {
            // Host and port come from the first list entry through ZookeeperRequest. For
            // zk1:2181,zk2:2181/app the end point is zk1:2181, while the destination id is the
            // whole string, chroot included.
            NameIntValuePair<String> hostAndPort = new ZookeeperRequest(addresses).getHostAndPort();
            recorder.recordEndPoint(hostAndPort.getName() + ":" + hostAndPort.getValue());
            recorder.recordDestinationId(addresses.get(0));
        }
    }
}
