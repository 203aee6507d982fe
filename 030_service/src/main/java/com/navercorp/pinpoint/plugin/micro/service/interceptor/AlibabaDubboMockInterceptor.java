/*
 * Before Dubbo's ExtensionLoader finishes loading extension classes for the Cluster SPI, registers
 * AlibabaDubboMockWrapper under the name "mockwrapper". It does this by calling the loader's
 * non-public loadClass method reflectively. The arguments are taken as the extension class map, a
 * class loader and the resource URL being read. Injection runs only when mocking is enabled, the
 * URL path ends with the Cluster interface name, and the key is not yet in the map. A failure is
 * logged and the hooked load continues without the wrapper.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.alibaba.dubbo.common.extension.ExtensionLoader;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Map;

/**
 * hack ExtensionLoader to inject wrapper class via {@code ExtensionLoader}
 *
 */
public class AlibabaDubboMockInterceptor implements AroundInterceptor {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    public AlibabaDubboMockInterceptor() {
    }

    @Override
    public void before(Object target, Object[] args) {
        if(!MicroServiceConfig.isMockEnable())
            return;

        final ExtensionLoader extensionLoader = (ExtensionLoader)target;
        final Map<String, Class<?>> extensionClasses = (Map)args[0];
        final ClassLoader classLoader = (ClassLoader)args[1];
        final URL url = (URL)args[2];

        final String mockWrapperClassKey = "mockwrapper";

        // Resources for every other SPI interface pass through unchanged.
        if (!url.getPath().endsWith("com.alibaba.dubbo.rpc.cluster.Cluster")) {
            return;
        }

        // Once the wrapper is registered, this key check turns any later call on the same map into
        // a no-op.
        if (extensionClasses.containsKey(mockWrapperClassKey)) {// already inject
            return;
        }

        Method method = null;
        try {
            // Looked up only on the loader's own class, with the exact signature loadClass(Map,
            // URL, Class, String). If it is absent, nothing is injected beyond the error log.
            method = extensionLoader.getClass().getDeclaredMethod("loadClass", new Class[]{Map.class, URL.class, Class.class, String.class});
        } catch (NoSuchMethodException e) {
            LOGGER.error("fail to find loadClass method to inject wrapper class for dubbo in SPI", e);
            return;
        }

        final boolean accessible = method.isAccessible();
        method.setAccessible(true);
        try {
            // The wrapper is loaded and initialized through this interceptor's own class loader,
            // not the class loader passed to the hooked method.
            method.invoke(extensionLoader, extensionClasses, url,
                    Class.forName("com.navercorp.pinpoint.plugin.micro.service.mock.wrappers.AlibabaDubboMockWrapper", true, AlibabaDubboMockInterceptor.class.getClassLoader()), mockWrapperClassKey);
        } catch (IllegalAccessException e) {
            LOGGER.error("fail to invoke loadClass to inject wrapper class for dubbo in SPI", e);
            return;
        } catch (InvocationTargetException e) {
            LOGGER.error("fail to invoke loadClass to inject wrapper class for dubbo in SPI", e);
            return;
        } catch (ClassNotFoundException e) {
            LOGGER.error("fail to invoke loadClass to inject wrapper class for dubbo in SPI", e);
            return;
        }
        method.setAccessible(accessible);
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {

    }
}
