/*
 * Stops the extra Eureka client when multi-registry degrade is switched on. invoke reads the
 * client object and its class from EUREKA_MULTI_REGISTRY_MAP, where
 * EurekaServiceRegistryInterceptor and EurekaRegistrationInterceptor put them. It then calls the
 * client's cancelScheduledTasks method by reflection, even if that method is non-public or
 * inherited. Any failure is logged and swallowed.
 */
package com.navercorp.pinpoint.plugin.micro.service.multi.regcenter.eureka;

import com.navercorp.pinpoint.bootstrap.microservice.Degrade;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeContext;
import com.navercorp.pinpoint.bootstrap.plugin.micro.service.MicroServiceUtil;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.lang.reflect.Method;

public class EurekaDegrade implements Degrade {

    private static final PLogger LOGGER = PLoggerFactory.getLogger(EurekaDegrade.class);

    @Override
    public void invoke(DegradeContext degradeContext) {

        try {
            // The check runs the opposite way from the interceptors: this runs only when degrade
            // is active.
            if (!DegradeCenter.degradeMultiRegCenter()) {
                return;
            }

            Class eurekaClientClass = (Class) MicroServiceUtil.EUREKA_MULTI_REGISTRY_MAP.get("eurekaClientClass");
            Object eurekaClient = MicroServiceUtil.EUREKA_MULTI_REGISTRY_MAP.get("eurekaClient");
            // The second client may never have been created, for example when multi Eureka is
            // disabled, and then there is nothing to cancel.
            if (null == eurekaClient) {
                return;
            }
            // If eurekaClientClass was never stored it is null, so this returns null and invoke
            // exits at the next check.
            Method cancelMethod = getDeclaredMethod(eurekaClientClass, "cancelScheduledTasks");
            if (null == cancelMethod) {
                return;
            }
            cancelMethod.setAccessible(true);
            cancelMethod.invoke(eurekaClient);
        } catch (Throwable t) {
            LOGGER.error("MultiRegCenter shutdown failed! {}", t);
        }
    }

    /**
     * Walks from clazz up through its superclasses and returns the first declared method with this
     * name and these parameter types. It returns null if no class in the chain declares it, or if
     * clazz is null.
     */
    private static Method getDeclaredMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        while (clazz != null) {
            try {
                return clazz.getDeclaredMethod(methodName, parameterTypes);
            } catch (final NoSuchMethodException e) {
                clazz = clazz.getSuperclass();
            }
        }
        return null;
    }
}
