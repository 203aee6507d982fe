/*
 * Adds this application's id to each outgoing Dubbo call under the "__micro.service.app.id__"
 * attachment key, which the provider-side auth filter reads back. It does this only when auth is
 * enabled and not degraded. If adding the attachment fails, a static flag turns the filter into a
 * plain pass-through for every later call.
 */
package com.navercorp.pinpoint.plugin.reactive.auth.dubbo.apache;

import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceCommonUtil;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import org.apache.dubbo.rpc.Filter;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.Result;
import org.apache.dubbo.rpc.RpcException;

public class AuthConsumerFilter implements Filter {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    /**
     * Shared by all instances and never reset, so one failed put stops attaching for as long as
     * the class is loaded.
     */
    private static boolean hasException = false;

    @Override
    public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
        if (DegradeCenter.degradeAuth()) {
            return invoker.invoke(invocation);
        }
        if (hasException) {
            return invoker.invoke(invocation);
        }
        if (!MicroServiceConfig.isAuthEnable()) {
            return invoker.invoke(invocation);
        }
        try {
            invocation.getAttachments().put("__micro.service.app.id__", MicroServiceCommonUtil.getAppId());
        } catch (Exception e) {
            hasException = true;
            LOGGER.warn("Auth Consumer Filter meet exception:{}", e);
        }
        return invoker.invoke(invocation);
    }
}
