/*
 * When mocking is enabled, injects a mock wrapper class into Dubbo's SPI extension loading for the
 * Cluster interface. after() runs once the intercepted method has filled the extension class map
 * from a resource URL. If that URL's path ends with the Cluster interface name and no
 * "mockwrapper" entry exists yet, after() reflectively calls the ExtensionLoader's private
 * loadClass method with the wrapper class, so Dubbo registers it the same way as a configured
 * extension. Each failure is logged and stops the injection.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Map;

import org.apache.dubbo.common.extension.ExtensionLoader;

public class ApacheDubboMockInterceptor implements AroundInterceptor {
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    @Override
    public void before(Object target, Object[] args) {

    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        if (!MicroServiceConfig.isMockEnable()) {
            return;
        }
        ExtensionLoader extensionLoader = (ExtensionLoader) target;
        // The arguments are taken as the class map being filled, the class loader and the resource
        // URL, which is a java.net.URL, not Dubbo's URL.
        Map<String, Class<?>> extensionClasses = (Map<String, Class<?>>) args[0];
        ClassLoader classLoader = (ClassLoader) args[1];
        URL url = (URL) args[2];
        String mockWrapperClassKey = "mockwrapper";

        // Checking for the key first means a second resource file for the same interface does not
        // inject the wrapper twice.
        if (url.getPath().endsWith("org.apache.dubbo.rpc.cluster.Cluster") && !(extensionClasses.containsKey(mockWrapperClassKey))) {
            Method method = null;
            try {
                // Only this exact four-parameter signature is looked up. A loader without it
                // leaves injection undone and logs an error.
                method = extensionLoader.getClass().getDeclaredMethod("loadClass", Map.class, URL.class, Class.class, String.class);
            } catch (NoSuchMethodException e) {
                LOGGER.error("fail to find loadClass method to inject wrapper class for dubbo in SPI", e);
                return;
            }
            // The previous accessibility is saved so it can be restored after the call.
            boolean accessible = method.isAccessible();
            method.setAccessible(true);
            try {
                // The wrapper is resolved and initialized through the loader of this interceptor
                // class rather than the application class loader passed in args[1].
                method.invoke(extensionLoader, extensionClasses, url,
                        Class.forName("com.navercorp.pinpoint.plugin.micro.service.mock.wrappers.ApacheDubboMockWrapper", true, ApacheDubboMockInterceptor.class.getClassLoader()),
                        mockWrapperClassKey);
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
            // Reached only on success, because each error path returns before this line.
            method.setAccessible(accessible);
        }
    }
}
