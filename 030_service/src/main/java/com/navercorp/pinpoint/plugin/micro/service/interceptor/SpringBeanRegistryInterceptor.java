/*
 * Registers a Mse_Readiness_Controller instance as a singleton bean named
 * "Mse_Readiness_Controller" the first time the intercepted method runs, calling the target's
 * registerSingleton by reflection. Its public invoked flag is what
 * RequestMappingHandlerMappingInterceptor waits for before it maps the readiness route.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.lang.reflect.Method;

public class SpringBeanRegistryInterceptor implements AroundInterceptor {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    /**
     * Set before the attempt and never reset, so a failed registration is not retried, and
     * RequestMappingHandlerMappingInterceptor goes ahead regardless.
     */
    public static boolean invoked = false;

    @Override
    public void before(Object target, Object[] args) {
        if (invoked) {
            return;
        }
        invoked = true;

        try {
            Method registerSingleton =
                    target.getClass().getDeclaredMethod("registerSingleton", new Class[]{String.class, Object.class});
            registerSingleton.setAccessible(true);
            registerSingleton.invoke(target, "Mse_Readiness_Controller", new Mse_Readiness_Controller());
            LOGGER.warn("registry HealthCheckController bean to SpringContext success.");
        } catch (Throwable throwable) {
            LOGGER.warn("receive exception:{}, when registry HealthCheckController bean to SpringContext.", throwable);
        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {

    }
}
