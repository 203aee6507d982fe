/*
 * After the hooked call, records the target in
 * ShutDownContext.AlibabaDubboHeaderExchangeServerMap, keyed by the first argument. The target is
 * held only through a WeakReference, so the map alone does not keep it alive. The open-send
 * interceptor in this package removes entries again on close.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutDownContext;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.lang.ref.WeakReference;

public class AlibabaDubboHeaderExchangServerInterceptor implements AroundInterceptor {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    @Override
    public void before(final Object target, final Object[] args) {

    }

    @Override
    public void after(final Object target, final Object[] args, final Object result, final Throwable throwable) {
        // New entries are taken only while the map is below the configured maximum. At the cap
        // they are dropped, yet the warning with the current size is still logged.
        if(ShutDownContext.AlibabaDubboHeaderExchangeServerMap.size() < MicroServiceConfig.getDubboShutdownExchaneServerMapMaxSize()) {
            ShutDownContext.AlibabaDubboHeaderExchangeServerMap.put(args[0], new WeakReference<Object>(target));
        }
        LOGGER.warn("get HeaderExchangeServer instance:{}, HeaderExchangServerMap size: " + ShutDownContext.AlibabaDubboHeaderExchangeServerMap.size(), target);
    }
}
