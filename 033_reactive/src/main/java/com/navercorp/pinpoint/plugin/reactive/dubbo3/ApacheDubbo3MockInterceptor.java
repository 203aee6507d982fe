/*
 * Runs after Dubbo's extension loader reads an SPI resource. When mock is enabled and the resource
 * path ends with the Cluster extension name, it registers an extra class under the name
 * "mockwrapper" by calling the loader's private loadClass method through reflection. The hook
 * reads its arguments by position: the class map being filled, a class loader, the resource URL,
 * and a boolean passed through to loadClass. Lookup, class loading and invocation failures are
 * logged, and the hook returns without registering anything; before does nothing.
 */
package com.navercorp.pinpoint.plugin.reactive.dubbo3;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Map;

import org.apache.dubbo.common.extension.ExtensionLoader;

public class ApacheDubbo3MockInterceptor implements AroundInterceptor  {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());
    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        if (!MicroServiceConfig.isMockEnable()) {
            return;
        }
        ExtensionLoader extensionLoader = (ExtensionLoader)target;
        Map<String, Class<?>> extensionClasses = (Map<String, Class<?>>)args[0];
        ClassLoader classLoader = (ClassLoader)args[1];
        URL url = (URL)args[2];

        String mockWrapperClassKey = "mockwrapper";
        // The containsKey check keeps the class from being registered a second time if the Cluster
        // resource is read again.
        if (url.getPath().endsWith("org.apache.dubbo.rpc.cluster.Cluster") &&
                !extensionClasses.containsKey(mockWrapperClassKey)) {
            Method method = null;
            try {
                method = extensionLoader.getClass().getDeclaredMethod("loadClass", Map.class, URL.class, Class.class, String.class, boolean.class);
            } catch (NoSuchMethodException e) {
                LOGGER.error("fail to find loadClass method to inject wrapper class for dubbo in SPI", e);
                return;
            }

            boolean accessible = method.isAccessible();
            method.setAccessible(true);
            try {
                // The class is resolved through this interceptor's own class loader rather than
                // the loader passed in args[1].
                method.invoke(extensionLoader, extensionClasses, url, Class.forName("com.navercorp.pinpoint.plugin.reactive.dubbo3.ApacheDubbo3MockWrapper", true, ApacheDubbo3MockInterceptor.class.getClassLoader()), mockWrapperClassKey, args[3]);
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
    }
}
