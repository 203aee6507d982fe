/*
 * Does the same job as the com.alibaba router, but for the org.apache.dubbo API and by extending
 * AbstractRouter. route returns the incoming invokers unchanged. Unless
 * DegradeCenter.degradeTimeout() is true, it also records one application id read from the
 * provider URLs via CommonConstants.addSubscribeAppId.
 */
package com.navercorp.pinpoint.plugin.micro.service.common.dubbo.apache;

import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.common.CommonConstants;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.util.List;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcException;
import org.apache.dubbo.rpc.cluster.Router;
import org.apache.dubbo.rpc.cluster.router.AbstractRouter;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class CommonRouter extends AbstractRouter {
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    public CommonRouter() {
        super();
    }

    @Override
    public <T> List<Invoker<T>> route(List<Invoker<T>> invokers, URL urls, Invocation invocation) throws RpcException {
        if (DegradeCenter.degradeTimeout()) {
            return invokers;
        }
        if (CollectionUtils.isEmpty(invokers)) {
            return invokers;
        }
        // Scans providers in list order and stops at the first URL with a non-empty
        // __micro.service.app.id__ parameter. A URL that has the key with an empty value is
        // skipped just like one without it. An empty or null list returns before the scan.
        for (Invoker invoker : invokers) {
            if (!invoker.getUrl().hasParameter("__micro.service.app.id__")) {
                continue;
            }
            String appId = invoker.getUrl().getParameter("__micro.service.app.id__");
            if (StringUtils.isEmpty(appId)) {
                continue;
            }
            CommonConstants.addSubscribeAppId(appId);
            break;
        }
        return invokers;
    }

    @Override
    public int compareTo(Router o) {
        return 0;
    }
}
