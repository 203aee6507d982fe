/*
 * Plugs the state router chain into com.alibaba Dubbo as an ordinary Router. Each instance builds
 * its own StateRouterChain for the directory, passes provider list updates to it through notify,
 * and hands routing to it. While DegradeCenter.degradeStateRouter() is true, route returns the
 * input list and updates are ignored.
 */
package com.navercorp.pinpoint.plugin.micro.service.dubbo.alibaba.router;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.cluster.Router;
import com.alibaba.dubbo.rpc.cluster.directory.AbstractDirectory;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.util.List;

public class StateWrapperRouter implements Router {
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());
    private final StateRouterChain chain;
    private final AbstractDirectory abstractDirectory;

    public StateWrapperRouter(AbstractDirectory abstractDirectory) {
        super();
        this.abstractDirectory = abstractDirectory;
        this.chain = new StateRouterChain(abstractDirectory);
    }

    @Override
    public URL getUrl() {
        return null;
    }

    @Override
    public <T> List<Invoker<T>> route(List<Invoker<T>> invokers, URL urls, Invocation invocation) throws RpcException {
        if (DegradeCenter.degradeStateRouter()) {
            return invokers;
        }
        // The chain routes over the list last passed to notify, not over the invokers argument. An
        // empty result falls back to the unfiltered input rather than returning no providers.
        List<Invoker<T>> stateRouterRes = this.chain.route(urls, invocation);
        if (stateRouterRes.size() <= 0) {
            LOGGER.warn("stateRouter result size is zero.");
            return invokers;
        }
        return stateRouterRes;
    }

    public <T> void notify(List<Invoker<T>> invokers) {
        if (DegradeCenter.degradeStateRouter()) {
            return;
        }
        // Errors from the chain are logged and swallowed, so a failed list update never throws out
        // of notify.
        try {
            this.chain.setInvokers(invokers);
        } catch (Throwable throwable) {
            LOGGER.error("notify state wrapper router meet throwable", throwable);
        }
    }

    @Override
    public int compareTo(Router o) {
        return -1;
    }

    public int getPriority() {
        return 0;
    }
}
