/*
 * Re-registers Apache Dubbo provider URLs with their registries through reflection, first tagging
 * each URL with canary environment info. For every registry in ApacheDubboRegistryMap it walks all
 * values of ApacheDubboProviderUrlMap, not only the URL under the same key, so each URL is
 * registered with each registry. When CanaryConstants.DYNAMIC_ROUTER_ENVS parses to a non-empty
 * list, the URL's private "parameters" map is swapped for a copy that also holds
 * "__micro.service.env__" with the envs as JSON. The register call, timing log and error
 * unwrapping then follow the same path as the Alibaba variant.
 */
package com.navercorp.pinpoint.plugin.micro.service.commands.registry;

import com.navercorp.pinpoint.bootstrap.microservice.ClassLoadUtils;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryConstants;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryUtil;
import com.navercorp.pinpoint.bootstrap.microservice.canary.EnvInfo;
import com.navercorp.pinpoint.bootstrap.microservice.canary.EnvUtils;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutDownContext;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApacheDubboRegistry {

    private Method getAddress = null;
    private Method getPath = null;
    /**
     * Guards only the lookup of the "parameters" field inside the loop below.
     */
    private Object lock = new Object();
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    public void registry(ClassLoader classLoader) {
        Class registryClass = ClassLoadUtils.loadClass(classLoader, "org.apache.dubbo.registry.Registry");
        Class urlClass = ClassLoadUtils.loadClass(classLoader, "org.apache.dubbo.common.URL");
        Method registryMethod = ClassLoadUtils.getMethod(registryClass, "register", new Class[]{urlClass});

        for (Object key : ShutDownContext.ApacheDubboRegistryMap.keySet()) {
            Object registry = ShutDownContext.ApacheDubboRegistryMap.get(key);

            for (Object providerUrl : ShutDownContext.ApacheDubboProviderUrlMap.values()) {
                // Parsed again for each URL, and each tag has its double quotes stripped, so a tag
                // written as "gray" with quotes becomes gray.
                List<EnvInfo> envs = EnvUtils.parseEnv(CanaryConstants.DYNAMIC_ROUTER_ENVS);
                for (EnvInfo envInfo : envs) {
                    envInfo.setTag(envInfo.getTag().replace("\"", ""));
                }
                // These locals start as null on every URL, so the guarded field lookup below runs
                // on each pass of the loop.
                Field parametersField = null;
                Field modifiersField = null;

                if (!envs.isEmpty()) {
                    try {
                        if (parametersField == null || modifiersField == null) {
                            synchronized (lock) {
                                if (parametersField == null || modifiersField == null) {
                                    // getDeclaredField reads the field from the URL's exact
                                    // runtime class; if it is absent the error is logged and the
                                    // URL is registered unchanged.
                                    parametersField = providerUrl.getClass().getDeclaredField("parameters");
                                    parametersField.setAccessible(true);
                                    // lets set() replace the final "parameters" field
                                    ClassLoadUtils.updateFinalModifierField(parametersField);
                                }
                            }
                        }

                        // The new map keeps all original entries plus the env key, overwriting any
                        // earlier "__micro.service.env__" value; it only replaces the old one in
                        // the URL once set() succeeds, so a failure leaves the URL as it was.
                        Map<String, String> parameters = (Map<String, String>) parametersField.get(providerUrl);
                        HashMap<String, String> map = new HashMap<>();
                        map.putAll(parameters);
                        map.put("__micro.service.env__", CanaryUtil.toJSONString(envs));
                        parametersField.set(providerUrl, map);
                    } catch (Throwable e) {
                        LOGGER.error("Apache Dubbo Online Offline modify env error: " + e.getMessage());
                    }
                }
                // Runs whether or not the env tagging above succeeded or was skipped for an empty
                // env list.
                registryOneProviderUrl(registry, providerUrl, registryMethod);
            }

        }
    }

    /**
     * Calls register, then caches getAddress and getPath from the first URL's class to log
     * address, path and cost; lookup or read errors are dropped without a log.
     */
    private void registryOneProviderUrl(Object registry, Object providerUrl, Method registryMethod) {
        long registryStart = System.currentTimeMillis();
        registryInvoke(registryMethod, registry, providerUrl);
        try {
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

    /**
     * Any Throwable from the reflective call is logged and swallowed, so one failing registry does
     * not stop the loop over the rest.
     */
    private void registryInvoke(Method registryMethod, Object registry, Object providerUrl) {
        try {
            registryMethod.invoke(registry, providerUrl);
        } catch (Throwable e) {
            logInvocationError("receive exception:{} when " + "Dubbo Online registry:" + registry + ", providerUrl:" + providerUrl, e);
        }
    }

    /**
     * Unwraps InvocationTargetException so the log shows the exception thrown inside register
     * rather than the reflection wrapper.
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
