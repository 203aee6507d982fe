/*
 * Takes the service offline when the offline command arrives. It sets the shutdown flag and calls
 * MetadataStore.gracefulShutDown. Then, for every Dubbo version recorded in
 * MicroServiceUtil.DUBBO_VERSION, it loads Registry and URL through that version's class loader
 * and unregisters each provider URL from each registry held in ShutDownContext. Per-version
 * outcomes build a tab-separated result that is returned and, on this instance's first run only,
 * reported as a ShutdownEvent. Any other command name gets a not-found reply.
 */
package com.navercorp.pinpoint.plugin.micro.service.commands;

import com.navercorp.pinpoint.bootstrap.microservice.ClassLoadUtils;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceEventUploadUtil;
import com.navercorp.pinpoint.bootstrap.microservice.metadata.MetadataStore;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutDownContext;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutdownEvent;
import com.navercorp.pinpoint.bootstrap.plugin.micro.service.MicroServiceUtil;
import com.navercorp.pinpoint.bootstrap.util.AppInfoUtils;
import com.navercorp.pinpoint.bootstrap.util.NetworkUtils;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.micro.service.commands.httpserver.CommandContext;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class ApacheDubboOfflineCommandInvoker implements CommandInvoker {
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    /**
     * Cached from the first provider URL whose class declares it, and reused by every later call
     * on this instance, including later commands.
     */
    private Method getAddress = null;
    private Method getPath = null;

    /**
     * Set after the first ShutdownEvent upload, so repeated offline commands on this instance
     * still unregister and return results but upload no second shutdown event.
     */
    private boolean hasSendEvent = false;

    @Override
    public String invoke(CommandContext commandContext) {
        StringBuffer result = new StringBuffer();

        // With no recorded Dubbo version there is nothing to unregister. An event with the same
        // text is still uploaded on every such call, regardless of hasSendEvent.
        if (MicroServiceUtil.DUBBO_VERSION.size() <= 0) {
            result.append("SUCCESS, no dubbo service found");
            MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent("DUBBO",
                    "ACTIVE_TRACE_Graceful_Shutdown",
                    result.toString());
            MicroServiceEventUploadUtil.uploadEventAsync(event);
            return "SUCCESS, no dubbo service found";
        }

        // The constant is the receiver, so a null command name compares false and reaches the
        // not-found reply instead of throwing.
        if (MicroServiceConfig.MICRO_SERVICE_QOS_DUBBO_OFFLINE_COMMAND.equalsIgnoreCase(commandContext.getCommandName())) {
            ShutDownContext.setShutDown(true);
            MetadataStore.gracefulShutDown();

            long start = System.currentTimeMillis();
            boolean readOnlyEventResult = false;
            long unregisterTime = System.currentTimeMillis();

            // Turns false only when an exception escapes unRegistry, such as a failed class or
            // method lookup. Exceptions from the unregister calls themselves are caught inside
            // unRegistryInvoke and leave it true.
            boolean offlineRes = true;
            LOGGER.warn("Dubbo graceful shutdown invoke offline start:{}", start);
            for (Map.Entry<String, WeakReference> entry : MicroServiceUtil.DUBBO_VERSION.entrySet()) {
                // Keys are read as prefix:version, so "x:2.7.8" gives version 2.7.8. A key without
                // a colon makes versions[1] throw ArrayIndexOutOfBoundsException outside any try,
                // which ends the command before any event is sent.
                String[] versions = entry.getKey().split(":");
                String pre = versions[0];
                String version = versions[1];
                // The loader is weakly held, so get() yields null once it has been garbage
                // collected.
                ClassLoader classLoader = (ClassLoader) entry.getValue().get();

                try {
                    readOnlyEventResult = true;
                } catch (Throwable throwable) {
                    offlineRes = false;
                    logInvocationError("Dubbo graceful shutdown sendReadOnlyEvent fail,", throwable);
                }

                LOGGER.warn("Dubbo graceful shutdown sendReadOnlyEvent cost:" + (System.currentTimeMillis() - start) + " ms");
                unregisterTime = System.currentTimeMillis();
                try {
                    // 2. 执行下线App和Interface
                    unRegistry(classLoader);
                    // For version 2.7.8 this appends "\tSUCCESS\t, version:2.7.8". The FAIL form
                    // below has no tab before the comma.
                    result.append("\t").append("SUCCESS").append("\t").append(", version:").append(version);
                    LOGGER.warn("Dubbo graceful shutdown invoke offline cost:" + (System.currentTimeMillis() - start) + " ms");
                } catch (Throwable throwable) {
                    offlineRes = false;
                    logInvocationError("Dubbo Offline fail,", throwable);
                    result.append("\t").append("FAIL").append(", version:").append(version);
                }
            }


            // 只上报一次，避免上报重复事件
            if (!hasSendEvent) {
                // 3. 上报事件
                ShutdownEvent shutdownEvent = new ShutdownEvent(NetworkUtils.getHostIp(),
                        AppInfoUtils.getPid(),
                        System.currentTimeMillis(),
                        offlineRes,
                        start,
                        start,
                        readOnlyEventResult,
                        unregisterTime,
                        result.toString());

                MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent("DUBBO",
                        "ACTIVE_TRACE_Graceful_Shutdown",
                        shutdownEvent.toString());
                MicroServiceEventUploadUtil.uploadEventAsync(event);
                hasSendEvent = true;
                LOGGER.warn("report event " + shutdownEvent.toString());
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
     * Resolves Registry.unregister(URL) through the given loader, then calls it for every pair of
     * registry and provider URL from the shared ShutDownContext maps. For example, two registries
     * and three URLs make six calls.
     */
    private void unRegistry(ClassLoader classLoader) {
        Class registryClass = ClassLoadUtils.loadClass(classLoader, "org.apache.dubbo.registry.Registry");
        Class urlClass = ClassLoadUtils.loadClass(classLoader, "org.apache.dubbo.common.URL");
        Method unRegistry = ClassLoadUtils.getMethod(registryClass, "unregister", new Class[] {urlClass});

        for (Object key : ShutDownContext.ApacheDubboRegistryMap.keySet()) {
            Object registry = ShutDownContext.ApacheDubboRegistryMap.get(key);
            for (Object providerUrl : ShutDownContext.ApacheDubboProviderUrlMap.values()) {
                unRegistryOneProviderUrl(registry, providerUrl, unRegistry);
            }
        }
    }

    /**
     * The unregister call runs first and unconditionally. The getter lookup and address logging
     * sit in a try whose exceptions are ignored. A URL class without declared getAddress and
     * getPath, or a cache built from a different URL class, therefore loses only the log line.
     */
    private void unRegistryOneProviderUrl(Object registry, Object providerUrl, Method unRegistry) {
        long unregistryStart = System.currentTimeMillis();
        unRegistryInvoke(unRegistry, registry, providerUrl);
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
     * Catches every Throwable, so one failing unregister never stops the remaining registry and
     * URL pairs and never marks the version FAIL.
     */
    private void unRegistryInvoke(Method unRegistry, Object registry, Object providerUrl) {
        try {
            unRegistry.invoke(registry, providerUrl);
        } catch (Throwable t) {
            logInvocationError("receive exception:{} when Dubbo Offline registry:" + registry + ", providerUrl:" + providerUrl, t);
        }
    }

    /**
     * Unwraps InvocationTargetException so the log shows the exception thrown inside the reflected
     * Dubbo method rather than the wrapper. A null throwable logs only the message.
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
