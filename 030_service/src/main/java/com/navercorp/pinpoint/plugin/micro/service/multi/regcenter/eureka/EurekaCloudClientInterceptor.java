/*
 * Records, once per process, the arguments of an intercepted call into the shared
 * EUREKA_MULTI_REGISTRY_MAP. It reads them as an application info manager, a client config,
 * optional discovery args and an event publisher. EurekaServiceRegistryInterceptor later reads
 * these entries to build a second Eureka client. Nothing is recorded while DegradeCenter reports
 * multi-registry degrade.
 */
package com.navercorp.pinpoint.plugin.micro.service.multi.regcenter.eureka;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.plugin.micro.service.MicroServiceUtil;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import org.springframework.beans.BeanUtils;

public class EurekaCloudClientInterceptor implements AroundInterceptor {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    /**
     * Static, so every instance of this interceptor shares it. It is set after the first attempt
     * whether or not that attempt succeeded, so a failed capture is never retried.
     */
    private static volatile boolean HAS_RECORD = false;

    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        if (DegradeCenter.degradeMultiRegCenter()) {
            return;
        }
        if (HAS_RECORD) {
            return;
        }

        try {
            Class eurekaClientConfigClass = args[1].getClass();
            // Stores a property-by-property copy on a fresh instance of the same runtime class
            // rather than args[1] itself, so this needs a no-argument constructor on that class.
            Object eurekaClientConfig = BeanUtils.instantiateClass(eurekaClientConfigClass);
            BeanUtils.copyProperties(args[1], eurekaClientConfig);

            MicroServiceUtil.EUREKA_MULTI_REGISTRY_MAP.put("applicationInfoManager", args[0]);
            MicroServiceUtil.EUREKA_MULTI_REGISTRY_MAP.put("eurekaClientConfig", eurekaClientConfig);
            MicroServiceUtil.EUREKA_MULTI_REGISTRY_MAP.put("abstractDiscoveryClientOptionalArgs", args[2]);
            MicroServiceUtil.EUREKA_MULTI_REGISTRY_MAP.put("applicationEventPublisher", args[3]);
            LOGGER.warn("Multi Eureka, get Eureka Client Configuration Success");
        } catch (Throwable t) {
            LOGGER.error("Multi Eureka, get Eureka Client Configuration Fail,", t);
        }
        // This sits outside the try, so an exception in the block above still marks the capture as
        // done.
        HAS_RECORD = true;
    }
}
