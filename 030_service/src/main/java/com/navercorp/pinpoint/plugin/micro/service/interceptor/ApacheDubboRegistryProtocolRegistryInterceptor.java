/*
 * After each intercepted call, caches the result under the first argument in the shared
 * ShutDownContext registry map, keeping the first value per key.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutDownContext;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

public class ApacheDubboRegistryProtocolRegistryInterceptor implements AroundInterceptor {
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    @Override
    public void before(Object target, Object[] args) {

    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        // With 5000 entries already stored, the call is only logged.
        if (ShutDownContext.ApacheDubboRegistryMap.size() >= 5000) {
            LOGGER.warn("getRegisteredProviderUrl error size:" + ShutDownContext.ApacheDubboRegistryMap.size() + "over " + 5000);
            return;
        }
        // putIfAbsent means a repeated key leaves the earlier result in place.
        ShutDownContext.ApacheDubboRegistryMap.putIfAbsent(args[0], result);
        LOGGER.debug("getRegisted key:" + args[0] + ", value:" + result + "size:" + ShutDownContext.ApacheDubboRegistryMap.size());
    }
}
