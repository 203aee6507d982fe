/*
 * Adapts StateRouterChain to Dubbo's router API: notify hands the full invoker list to the chain,
 * and route returns the chain's narrowed list, falling back to Dubbo's input list when state
 * routing is degraded or when the chain filters out every invoker.
 */
package com.navercorp.pinpoint.plugin.micro.service.dubbo.apache.router;

import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.util.List;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcException;
import org.apache.dubbo.rpc.cluster.Router;
import org.apache.dubbo.rpc.cluster.router.AbstractRouter;

/**
 * StateRouter wrapper for apache
 *
 */
public class StateWrapperRouter extends AbstractRouter {
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());
    private StateRouterChain chain;

    /**
     * Each wrapper builds its own chain, and that chain schedules its own five-second rebuild.
     */
    public StateWrapperRouter() {
        chain = new StateRouterChain();
    }

    public <T> List<Invoker<T>> route(List<Invoker<T>> ignore, URL url, Invocation invocation) throws RpcException {
        if (DegradeCenter.degradeStateRouter()) {
            return ignore;
        }
        // The chain routes over the list it received through notify, not over the argument.
        List<Invoker<T>> stateRouterRes = chain.route(url, invocation);
        if (stateRouterRes.size() <= 0) {
            LOGGER.warn("stateRouter result size is zero.");
            return ignore;
        }

        return stateRouterRes;
    }

    public <T> void notify(List<Invoker<T>> invokers) {
        if (DegradeCenter.degradeStateRouter()) {
            return;
        }
        // Failures are logged and swallowed so that Dubbo's notification carries on.
        try {
            // Notify the total invokers.
            chain.setInvokers(invokers);
        } catch (final Throwable throwable) {
            LOGGER.error("notify state wrapper router meet throwable", throwable);
        }
    }

    @Override
    public int compareTo(Router o) {
        return -1;
    }

    public int getPriority() {
        return Integer.MIN_VALUE;
    }
}
