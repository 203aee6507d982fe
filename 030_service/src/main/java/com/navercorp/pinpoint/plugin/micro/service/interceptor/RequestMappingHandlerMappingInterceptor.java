/*
 * Adds the /__mse__/readiness route to Spring MVC's handler mapping the first time the intercepted
 * method runs after SpringBeanRegistryInterceptor has registered the controller bean. It asks the
 * mapping to build mapping info for Mse_Readiness_Controller.healthCheck, then registers that
 * handler under the bean name "Mse_Readiness_Controller". Both steps go through reflection with
 * setAccessible, and any failure is logged and not retried.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.lang.reflect.Method;

public class RequestMappingHandlerMappingInterceptor implements AroundInterceptor {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    /**
     * Set before the attempt, so a failed registration is not tried again.
     */
    private static volatile boolean registed = false;
    private static final String ABSTRACT_HANDLER_METHOD_MAPPING = "org.springframework.web.servlet.handler.AbstractHandlerMethodMapping";

    @Override
    public void before(Object target, Object[] args) {
        // Spring resolves a String handler as a bean name, so registration waits until the bean
        // registry interceptor has added that bean.
        if (!SpringBeanRegistryInterceptor.invoked) {
            return;
        }
        if (registed) {
            return;
        }
        registed = true;
        try {
            Method healthCheck = Mse_Readiness_Controller.class.getDeclaredMethod("healthCheck");
            // getDeclaredMethod finds only methods declared on the target's own class, so the
            // concrete mapping class must declare getMappingForMethod(Method, Class).
            Method getMappingForMethod = target.getClass().getDeclaredMethod("getMappingForMethod", Method.class, Class.class);
            getMappingForMethod.setAccessible(true);

            Object mapping = getMappingForMethod.invoke(target, healthCheck, Mse_Readiness_Controller.class);

            Class<?> abstractHandlerMethodMappingClass = null;

            // registerHandlerMethod is looked up on AbstractHandlerMethodMapping, loaded through
            // the target's class loader, because getDeclaredMethod does not search superclasses.
            abstractHandlerMethodMappingClass = target.getClass().getClassLoader().loadClass(ABSTRACT_HANDLER_METHOD_MAPPING);
            if (abstractHandlerMethodMappingClass != null) {
                Method registerHandlerMethod = abstractHandlerMethodMappingClass.getDeclaredMethod("registerHandlerMethod", Object.class, Method.class, Object.class);
                registerHandlerMethod.setAccessible(true);
                registerHandlerMethod.invoke(target, "Mse_Readiness_Controller", healthCheck, mapping);
                LOGGER.warn("registerHandlerMethod health check success.");

            } else {
                LOGGER.warn("registerHandlerMethod health check error, abstractHandlerMethodMappingClass not found, target class " + target.getClass() + ".");
            }
        } catch (Throwable throwable) {
            LOGGER.warn("receive exception:{}, when registerHandlerMethod health check.", throwable);
        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {

    }


}
