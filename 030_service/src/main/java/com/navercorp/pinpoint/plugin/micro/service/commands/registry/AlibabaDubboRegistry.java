/*
 * Re-registers Alibaba Dubbo provider URLs with their registries through reflection, using classes
 * loaded from the given class loader. registry() looks up Registry.register(URL) once, then walks
 * ShutDownContext.AlibabaDubboRegistryMap and pairs each registry with the provider URL stored
 * under the same key in AlibabaDubboProviderUrlMap. Each pair goes to registryOneProviderUrl,
 * which calls register and then logs the URL's address, path and elapsed time. Errors from
 * register are logged with the inner cause unwrapped, while errors while reading the address or
 * path are dropped without a log.
 */
package com.navercorp.pinpoint.plugin.micro.service.commands.registry;

import com.navercorp.pinpoint.bootstrap.microservice.ClassLoadUtils;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutDownContext;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AlibabaDubboRegistry {

    /**
     * Looked up from the first provider URL's runtime class and reused for every later URL on this
     * instance; the fields are not guarded, so concurrent calls may each do the lookup.
     */
    private Method getAddress = null;
    private Method getPath = null;
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    public void registry(ClassLoader classLoader) {
        Class registryClass = ClassLoadUtils.loadClass(classLoader, "com.alibaba.dubbo.registry.Registry");
        Class urlClass = ClassLoadUtils.loadClass(classLoader, "com.alibaba.dubbo.common.URL");
        Method registryMethod = ClassLoadUtils.getMethod(registryClass, "register", new Class[]{urlClass});

        for (Object key : ShutDownContext.AlibabaDubboRegistryMap.keySet()) {
            Object registry = ShutDownContext.AlibabaDubboRegistryMap.get(key);
            // A key with no URL entry yields null here, and register is still invoked with it.
            Object providerUrl = ShutDownContext.AlibabaDubboProviderUrlMap.get(key);

            registryOneProviderUrl(registry, providerUrl, registryMethod);
        }
    }

    private void registryOneProviderUrl(Object registry, Object providerUrl, Method registryMethod) {
        // Taken before register so the logged cost includes the register call itself.
        long registryStart = System.currentTimeMillis();
        registryInvoke(registryMethod, registry, providerUrl);
        try {
            // getDeclaredMethod sees only methods declared on the exact runtime class; a
            // NoSuchMethodException lands in the empty catch and only the timing log is skipped.
            if (getAddress == null || getPath == null) {
                getAddress = providerUrl.getClass().getDeclaredMethod("getAddress");
                getPath = providerUrl.getClass().getDeclaredMethod("getPath");
            }

            if (getAddress != null && getPath != null) {
                getAddress.setAccessible(true);
                getPath.setAccessible(true);
                String address = (String) getAddress.invoke(providerUrl);
                String path = (String) getPath.invoke(providerUrl);
                LOGGER.warn("Dubbo Online registry address: " + address + " path: " + path + "cost: " + (System.currentTimeMillis() - registryStart) + "ms");
            }
        } catch (Exception e) {
        }
        LOGGER.debug("Dubbo Online registry:" + registry + ", providerUrl:" + providerUrl);
    }

    private void registryInvoke(Method registryMethod, Object registry, Object providerUrl) {
        try {
            registryMethod.invoke(registry, providerUrl);
        } catch (Throwable e) {
            logInvocationError("receive exception:{} when " + "Dubbo Online registry:" + registry + ", providerUrl:" + providerUrl, e);
        }
    }

    /**
     * Reflective calls wrap the callee's exception in InvocationTargetException, so it is
     * unwrapped here to log what register really threw; a null throwable logs just the message.
     */
    private void logInvocationError(final String format, final Throwable throwable) {
        if (throwable == null) {
            LOGGER.warn("throwable is null, format: " + format);
            return;
        }

        if (throwable instanceof InvocationTargetException) {
            final InvocationTargetException targetException = (InvocationTargetException) throwable;
            LOGGER.warn(format, targetException.getTargetException());
        } else {
            LOGGER.warn(format, throwable);
        }
    }

}
