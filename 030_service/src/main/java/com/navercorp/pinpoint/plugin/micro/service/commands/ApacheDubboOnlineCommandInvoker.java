/*
 * Brings the service back online when the online command arrives. It clears the shutdown flag and
 * calls MetadataStore.online. Then, for every recorded Dubbo version, it loads Registry and URL
 * through that version's class loader and registers each provider URL with each registry held in
 * ShutDownContext. Per-version outcomes form a tab-separated result that is returned and, on this
 * instance's first run only, uploaded as an event. Getter methods used for logging are cached in
 * fields across calls.
 */
package com.navercorp.pinpoint.plugin.micro.service.commands;

import com.navercorp.pinpoint.bootstrap.microservice.ClassLoadUtils;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceEventUploadUtil;
import com.navercorp.pinpoint.bootstrap.microservice.metadata.MetadataStore;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutDownContext;
import com.navercorp.pinpoint.bootstrap.plugin.micro.service.MicroServiceUtil;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.micro.service.commands.httpserver.CommandContext;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class ApacheDubboOnlineCommandInvoker implements CommandInvoker {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    /**
     * Filled from the first provider URL's declared methods and kept for every later call on this
     * instance.
     */
    private Method getAddress = null;
    private Method getPath = null;

    /**
     * Once set, later online commands still register and return results but upload no event.
     */
    private boolean hasSendEvent = false;

    @Override
    public String invoke(CommandContext commandContext) {
        StringBuffer result = new StringBuffer();

        // An empty version map short-circuits before the command name is checked. Every command
        // then returns the same success text and uploads an event each time.
        if (MicroServiceUtil.DUBBO_VERSION.size() <= 0) {
            result.append("SUCCESS, no dubbo service found");
            MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent("DUBBO",
                    "ACTIVE_TRACE_Graceful_Shutdown",
                    result.toString());
            MicroServiceEventUploadUtil.uploadEventAsync(event);
            return "SUCCESS, no dubbo service found";
        }


        if (MicroServiceConfig.MICRO_SERVICE_QOS_DUBBO_ONLINE_COMMAND.equalsIgnoreCase(commandContext.getCommandName())) {
            // Cleared before registering, so the flag reads not-shutdown even if every
            // registration fails.
            ShutDownContext.setShutDown(false);
            MetadataStore.online();

            long start = System.currentTimeMillis();
            LOGGER.warn("Dubbo invoke online start:{}", start);
            for (Map.Entry<String, WeakReference> entry : MicroServiceUtil.DUBBO_VERSION.entrySet()) {
                // A key must hold a colon, so "x:3.0.2" yields version 3.0.2. A key without one
                // throws ArrayIndexOutOfBoundsException outside the try and ends the command.
                String[] versions = entry.getKey().split(":");
                String pre = versions[0];
                String version = versions[1];
                // Null once the weakly held loader has been collected.
                ClassLoader classLoader = (ClassLoader) entry.getValue().get();

                try {
                    // 1. 执行上线App和Interface
                    registry(classLoader);
                    // Marks the version SUCCESS when the class and method lookups work. Failures
                    // of individual register calls are logged in registryInvoke and do not change
                    // it.
                    result.append("\t").append("SUCCESS").append("\t").append(", version:").append(version);
                    LOGGER.warn("Dubbo invoke online cost:" + (System.currentTimeMillis() - start)  +" ms");
                } catch (Throwable throwable) {
                    logInvocationError("Dubbo Offline fail,", throwable);
                    result.append("\t").append("FAIL").append(", version:").append(version);
                }
            }

            // 只上报一次，避免上报重复事件
            if (!hasSendEvent) {
                // The event carries the raw result text, for example "\tSUCCESS\t, version:3.0.2"
                // for one working version.
                MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent("DUBBO",
                        "ACTIVE_TRACE_Graceful_Shutdown",
                        result.toString());
                MicroServiceEventUploadUtil.uploadEventAsync(event);
                hasSendEvent = true;
            }
            return result.toString();
        }

        return "Can not find " + commandContext.getCommandName() + " command!\t";
    }

    @Override
    public String getName() {
        return "Apache Dubbo";
    }

    @Override
    public boolean skipShowRes() {
        return false;
    }

    /**
     * Resolves Registry.register(URL) once per version and applies it to the cross product of
     * ShutDownContext's registries and provider URLs, so every URL is registered with every
     * registry.
     */
    private void registry(ClassLoader classLoader) {
        Class registryClass = ClassLoadUtils.loadClass(classLoader, "org.apache.dubbo.registry.Registry");
        Class urlClass = ClassLoadUtils.loadClass(classLoader, "org.apache.dubbo.common.URL");
        Method unRegistry = ClassLoadUtils.getMethod(registryClass, "register", new Class[] {urlClass});

        for (Object key : ShutDownContext.ApacheDubboRegistryMap.keySet()) {
            Object registry = ShutDownContext.ApacheDubboRegistryMap.get(key);
            for (Object providerUrl : ShutDownContext.ApacheDubboProviderUrlMap.values()) {
                registryOneProviderUrl(registry, providerUrl, unRegistry);
            }
        }
    }

    /**
     * Registration runs first and unconditionally. The lookup and logging of address and path
     * swallow their exceptions, so a URL class lacking those declared getters only loses the log
     * line.
     */
    private void registryOneProviderUrl(Object registry, Object providerUrl, Method unRegistry) {
        long unregistryStart = System.currentTimeMillis();
        registryInvoke(unRegistry, registry, providerUrl);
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
                LOGGER.warn("Dubbo Offline unregistry address: " + address + " path: " + path
                        + "cost: " + (System.currentTimeMillis() - unregistryStart) + "ms");
            }
        } catch (Exception e) {
        }
        LOGGER.debug("Dubbo Offline registry:" + registry + ", providerUrl:" + providerUrl);
    }

    /**
     * Any Throwable from the reflective call is logged and swallowed, so the remaining pairs still
     * run.
     */
    private void registryInvoke(Method unRegistry, Object registry, Object providerUrl) {
        try {
            unRegistry.invoke(registry, providerUrl);
        } catch (Throwable t) {
            logInvocationError("receive exception:{} when Dubbo Offline registry:" + registry + ", providerUrl:" + providerUrl, t);
        }
    }

    /**
     * Reports the cause inside an InvocationTargetException instead of the wrapper, and accepts a
     * null throwable.
     */
    private void logInvocationError(String format, Throwable t) {
        if (t == null) {
            LOGGER.warn("throwable is null, format: " + format);
            return;
        }
        if (t instanceof InvocationTargetException) {
            InvocationTargetException exception = (InvocationTargetException) t;
            LOGGER.warn(format, exception.getTargetException());
        } else {
            LOGGER.warn(format, t);
        }
    }
}
