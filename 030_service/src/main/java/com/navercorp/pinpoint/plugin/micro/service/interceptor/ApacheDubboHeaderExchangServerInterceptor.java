/*
 * After each intercepted call, records the intercepted target in the shared ShutDownContext
 * exchange-server map, keyed by the call's first argument. The target is held through a
 * WeakReference.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutDownContext;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.lang.ref.WeakReference;

public class ApacheDubboHeaderExchangServerInterceptor implements AroundInterceptor {
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    @Override
    public void before(Object target, Object[] args) {

    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        //install close sendReadOnly
        if (ShutDownContext.ApacheDubboHeaderExchangeServerMap.size() < MicroServiceConfig.getDubboShutdownExchaneServerMapMaxSize()) {
            // Only the value is weak, so an entry's reference can be cleared once the target is
            // otherwise unreachable, while the key stays. A repeated key replaces the earlier
            // reference. At the configured maximum nothing is added, but the size is still logged.
            ShutDownContext.ApacheDubboHeaderExchangeServerMap.put(args[0], new WeakReference<Object>(target));
        }
        LOGGER.warn("get HeaderExchangeServer instance:{}, HeaderExchangServerMap size: " + ShutDownContext.ApacheDubboHeaderExchangeServerMap.size(), target);

    }
}
