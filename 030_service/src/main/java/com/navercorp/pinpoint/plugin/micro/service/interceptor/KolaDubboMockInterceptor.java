/*
 * Injects a mock wrapper into Dubbo's Cluster extension when mocking is enabled. after() runs once
 * the ExtensionLoader has loaded extension classes and reads the loader's private type field. For
 * the Cluster loader with no "mockwrapper" entry yet, it adds AlibabaDubboMockWrapper to the
 * loader's cached wrapper set and to the loaded class map under that key. Each reflection failure
 * is logged and ends the call.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.alibaba.dubbo.common.utils.ConcurrentHashSet;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

public class KolaDubboMockInterceptor implements AroundInterceptor {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    public KolaDubboMockInterceptor() {
    }

    @Override
    public void before(Object target, Object[] args) {

    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        // The switch is checked on each call, so turning it off stops later loads from being
        // wrapped but leaves a wrapper already added in place.
        if (!MicroServiceConfig.isMockEnable()) {
            return;
        }
        ExtensionLoader extensionLoader = (ExtensionLoader) target;
        // args[0] is the map of extension name to class filled by the intercepted load; it is
        // changed in place below.
        Map<String, Class<?>> extensionClasses = (Map<String, Class<?>>) args[0];
        String dir = (String) args[1];
        Field typeField = null;
        try {
            typeField = extensionLoader.getClass().getDeclaredField("type");
        } catch (NoSuchFieldException e) {
            LOGGER.error("error when try to get 'type' field of ExtensionLoader " + e.getMessage());
            return;
        }
        typeField.setAccessible(true);
        Class<?> type = null;
        try {
            type = (Class) typeField.get(extensionLoader);
        } catch (IllegalAccessException e) {
            LOGGER.error("error when try to get 'type' field of ExtensionLoader " + e.getMessage());
            return;
        }

        String mockWrapperClassKey = "mockwrapper";
        // The containsKey check keeps a repeated call from adding the wrapper a second time.
        if (type.getName().equals("com.alibaba.dubbo.rpc.cluster.Cluster") && !extensionClasses.containsKey(mockWrapperClassKey)) {

            Field cachedWrapperClassesType = null;
            try {
                cachedWrapperClassesType = extensionLoader.getClass().getDeclaredField("cachedWrapperClasses");
            } catch (NoSuchFieldException e) {
                LOGGER.error("error when try to get 'cachedWrapperClasses' field of ExtensionLoader " + e.getMessage());
                return;
            }
            cachedWrapperClassesType.setAccessible(true);
            Set<Class<?>> cachedWrapperClasses = null;
            try {
                cachedWrapperClasses = (Set<Class<?>>) cachedWrapperClassesType.get(extensionLoader);
            } catch (IllegalAccessException e) {
                LOGGER.error("error when try to get 'cachedWrapperClasses' field of ExtensionLoader " + e.getMessage());
                return;
            }
            // If the loader has no wrapper set yet, a ConcurrentHashSet is stored in the field and
            // read back, so the add below goes into the loader's own set.
            if (cachedWrapperClasses == null) {
                try {
                    cachedWrapperClassesType.set(extensionLoader, new ConcurrentHashSet<>());
                    cachedWrapperClasses = (Set<Class<?>>) cachedWrapperClassesType.get(extensionLoader);
                } catch (IllegalAccessException e) {
                    LOGGER.error("error when try to get 'cachedWrapperClasses' field of ExtensionLoader " + e.getMessage());
                    return;
                }

            }
            Class<?> wrapperClass = null;
            try {
                // Loads and initializes the wrapper with this interceptor's class loader; if it is
                // missing, only the empty set created above may have been changed.
                wrapperClass = Class.forName("com.navercorp.pinpoint.plugin.micro.service.mock.wrappers.AlibabaDubboMockWrapper", true, KolaDubboMockInterceptor.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                LOGGER.error("error when try to get class object of com.navercorp.pinpoint.plugin.micro.service.mock.wrappers.AlibabaDubboMockWrapper" + e.getMessage());
                return;
            }
            // Dubbo wraps each Cluster extension it creates with the classes in this set, and the
            // map entry marks the wrapper as present for the check above.
            cachedWrapperClasses.add(wrapperClass);
            extensionClasses.put(mockWrapperClassKey, wrapperClass);
        }
    }
}
