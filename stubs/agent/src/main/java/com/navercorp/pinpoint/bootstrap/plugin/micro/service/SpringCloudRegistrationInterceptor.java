/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): records a Spring Cloud auto service registration
 * (AbstractAutoServiceRegistration or Hoxton's EurekaAutoServiceRegistration, woven on start()) in
 * MicroServiceUtil.REGISTRY_MAP under the class that declares its register() (else its own class), and, where it has a
 * getRegistration(), the host / port / service id it registers as.
 */
package com.navercorp.pinpoint.bootstrap.plugin.micro.service;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.ClassLoadUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SpringCloudRegistrationInterceptor implements AroundInterceptor {

    private static final Logger LOGGER = Logger.getLogger(SpringCloudRegistrationInterceptor.class.getName());

    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        try {
            Class<?> declaring = target.getClass();
            while (declaring != null && !declares(declaring, "register")) {
                declaring = declaring.getSuperclass();
            }
            MicroServiceUtil.REGISTRY_MAP.put(declaring == null ? target.getClass() : declaring, new WeakReference<Object>(target));
            Method getRegistration = ClassLoadUtils.getMethod(target.getClass(), "getRegistration");
            Object registration = getRegistration == null ? null : getRegistration.invoke(target);
            if (registration != null) {
                Class<?> r = registration.getClass();
                MicroServiceUtil.setSpringCloudServer((String) r.getMethod("getHost").invoke(registration),
                        String.valueOf(r.getMethod("getPort").invoke(registration)), (String) r.getMethod("getServiceId").invoke(registration));
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "cannot record the registration " + target, e);
        }
    }

    private static boolean declares(Class<?> type, String name) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == 0) {
                return true;
            }
        }
        return false;
    }
}
