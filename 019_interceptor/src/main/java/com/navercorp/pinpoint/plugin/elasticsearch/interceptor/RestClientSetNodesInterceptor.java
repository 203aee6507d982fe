/*
 * After setNodes returns, stores the hosts of the given nodes on the client through the accessor
 * field. The executor interceptor later reads them as its end point.
 */
package com.navercorp.pinpoint.plugin.elasticsearch.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.plugin.elasticsearch.accessor.HttpHostInfoAccessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpHost;
import org.elasticsearch.client.Node;

/**
 * After RestClient.setNodes (also called by its constructor), keeps the nodes' hosts on the
 * client for the end point that RestClientExecutorInterceptor records.
 */
public class RestClientSetNodesInterceptor implements AroundInterceptor {

    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        // Nothing is stored if setNodes threw, if the client lacks the accessor field, or if the
        // argument is not a Collection; any earlier hosts stay in place.
        if (throwable != null || !(target instanceof HttpHostInfoAccessor) || !(args[0] instanceof Collection)) {
            return;
        }
        List<HttpHost> hosts = new ArrayList<HttpHost>();
        // Elements that are not Node are skipped. An empty collection stores an empty array, not
        // null.
        for (Object node : (Collection<?>) args[0]) {
            if (node instanceof Node) {
                hosts.add(((Node) node).getHost());
            }
        }
        ((HttpHostInfoAccessor) target)._$PINPOINT$_setHttpHostInfo(hosts.toArray(new HttpHost[0]));
    }
}
