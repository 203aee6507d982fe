/*
 * Dubbo consumer-side filter for the com.alibaba.dubbo API that stamps outgoing calls with this
 * application's id, using the attachment key that the provider-side filter reads. When auth is
 * degraded or disabled, or when an earlier attempt to attach the id failed, the call passes
 * through unchanged.
 */
package com.navercorp.pinpoint.plugin.micro.service.auth.dubbo.alibaba;

import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceCommonUtil;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

public class AuthConsumerFilter implements Filter {
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());
    /**
     * This flag is static, so one failed attempt to attach the id turns attaching off for all
     * later calls through this class in the class loader. Nothing here ever resets it.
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
            /**
             * auth没开
             */
            return invoker.invoke(invocation);
        }
        try {
            // If attaching fails, the exception is logged and the call still goes on, only without
            // the id.
            invocation.getAttachments().put("__micro.service.app.id__", MicroServiceCommonUtil.getAppId());
        } catch (Exception error) {
            hasException = true;
            LOGGER.warn("Auth Consumer Filter meet exception:{}", error);
        }
        return invoker.invoke(invocation);
    }
}
