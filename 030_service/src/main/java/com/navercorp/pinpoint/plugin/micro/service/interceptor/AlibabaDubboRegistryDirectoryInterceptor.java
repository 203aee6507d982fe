/*
 * After a Dubbo RegistryDirectory turns a list of invoker URLs into a map of invokers, passes the
 * new invokers to each StateWrapperRouter among the directory's routers. The first argument is the
 * URL list, and the result is the URL-to-invoker map. A null or empty map only produces a warning
 * with the URL count and list.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.alibaba.dubbo.registry.integration.RegistryDirectory;
import com.alibaba.dubbo.rpc.cluster.Router;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.micro.service.dubbo.alibaba.router.StateWrapperRouter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AlibabaDubboRegistryDirectoryInterceptor implements AroundInterceptor {

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());

    public AlibabaDubboRegistryDirectoryInterceptor() {
    }

    @Override
    public void before(Object target, Object[] args) {

    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        final Map newUrlInvokerMap = (Map)result;
        final List invokerUrls = (List)args[0];

        if (newUrlInvokerMap != null && newUrlInvokerMap.size() != 0) {
            final RegistryDirectory registryDirectory = (RegistryDirectory)target;
            // Copies the map's values into a fresh list and wraps it read-only. Routers get a
            // snapshot that they cannot change and that later changes to the map do not reach.
            final List newInvokers = Collections.unmodifiableList(new ArrayList<>(newUrlInvokerMap.values()));
            final List<Router> routers = registryDirectory.getRouters();
            // Other router types are skipped. With no StateWrapperRouter present, nothing is
            // notified or logged.
            for(Router router : routers) {
                if(router instanceof StateWrapperRouter) {
                    final StateWrapperRouter stateWrapperRouter = (StateWrapperRouter)router;
                    stateWrapperRouter.notify(newInvokers);
                    logger.warn("[state-router] notify invokers size:" + newInvokers.size());
                }
            }

        } else {
            // Logs the full URL list so a conversion that produced no invokers, for example 3 URLs
            // giving invoker size 0, can be traced.
            logger.warn("urls to invokers error .invokerUrls.size :" + invokerUrls.size() + ", invoker.size :0. urls :" + invokerUrls.toString());
        }
    }
}
