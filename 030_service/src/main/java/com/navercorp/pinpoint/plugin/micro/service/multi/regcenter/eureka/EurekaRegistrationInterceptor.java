/*
 * On the first intercepted call, records args[0] as "cloudEurekaInstanceConfig" and the loaded
 * CloudEurekaClient class as "eurekaClientClass" in the shared registry map.
 * EurekaServiceRegistryInterceptor later builds the extra client from this class.
 */
package com.navercorp.pinpoint.plugin.micro.service.multi.regcenter.eureka;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.plugin.micro.service.MicroServiceUtil;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

public class EurekaRegistrationInterceptor implements AroundInterceptor {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    private static volatile boolean HAS_RECORD = false;

    @Override
    public void before(Object target, Object[] args) {
        if (HAS_RECORD) {
            return;
        }
        try {
            // If this class cannot be loaded, the exception skips both puts below, so neither
            // entry is stored. Because HAS_RECORD is still set afterwards, the load is never tried
            // again.
            Class eurekaClientClass = Class.forName("org.springframework.cloud.netflix.eureka.CloudEurekaClient");
            MicroServiceUtil.EUREKA_MULTI_REGISTRY_MAP.put("cloudEurekaInstanceConfig", args[0]);
            MicroServiceUtil.EUREKA_MULTI_REGISTRY_MAP.put("eurekaClientClass", eurekaClientClass);
        } catch (Throwable t) {
            LOGGER.error("Multi Eureka, create Eureka Client Fail,", t);
        }

        HAS_RECORD = true;

    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {

    }

}
