/*
 * Acts as a pass-through Dubbo router for the com.alibaba API. route never filters and always
 * returns the list it was given. It uses the call only to record one subscribed application id,
 * read from the provider URLs, through CommonConstants.addSubscribeAppId. When
 * DegradeCenter.degradeTimeout() reports true, the id lookup is skipped.
 */
package com.navercorp.pinpoint.plugin.micro.service.common.dubbo.alibaba;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.cluster.Router;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.common.CommonConstants;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.util.List;

import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class CommonRouter implements Router {
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    @Override
    public URL getUrl() {
        return null;
    }

    @Override
    public <T> List<Invoker<T>> route(List<Invoker<T>> invokers, URL urls, Invocation invocation) throws RpcException {
        if (DegradeCenter.degradeTimeout()) {
            return invokers;
        }
        if (CollectionUtils.isEmpty(invokers)) {
            return invokers;
        }
        // Only the first invoker whose URL carries a non-empty mse.appId parameter is recorded.
        // The break stops the scan, so later providers with other ids are not added on this call.
        for (Invoker invoker : invokers) {
            if (!invoker.getUrl().hasParameter("mse.appId")) {
                continue;
            }
            String appId = invoker.getUrl().getParameter("mse.appId");
            if (StringUtils.isEmpty(appId)) {
                continue;
            }
            CommonConstants.addSubscribeAppId(appId);
            break;
        }
        return invokers;
    }

    public int getPriority() {
        return 1;
    }

    @Override
    public int compareTo(Router o) {
        return 0;
    }
}
