/*
 * After the hooked call, caches its result in ShutDownContext.AlibabaDubboRegistryMap under the
 * first argument. The first value for each key is kept, because putIfAbsent never replaces an
 * existing one. A debug line logs the key and value pair.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutDownContext;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

public class AlibabaDubboRegistryProtocolRegistryInterceptor implements AroundInterceptor {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        ShutDownContext.AlibabaDubboRegistryMap.putIfAbsent(args[0], result);

        LOGGER.debug("getRegisted key:" + args[0] + ", value:" + result);
    }
}
