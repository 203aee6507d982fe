/*
 * Handles the offline command for every Dubbo runtime recorded in MicroServiceUtil.DUBBO_VERSION.
 * It marks the process as shutting down, sends read-only events through the exchange servers kept
 * in ShutDownContext, and then withdraws the providers. Versions below 2.5.8 are unregistered
 * directly through the saved Alibaba Registry objects. Later versions run Dubbo's QoS command
 * executor, loaded reflectively from that runtime's class loader. The outcome for each version is
 * joined into one tab-separated string, which is returned and, on the first offline call in this
 * class loader, also uploaded as a graceful-shutdown event.
 */
package com.navercorp.pinpoint.plugin.micro.service.commands;

import com.navercorp.pinpoint.bootstrap.microservice.ClassLoadUtils;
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
import com.navercorp.pinpoint.plugin.micro.service.shutdown.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * dubbo offline命令的invoke
 */
public class DubboOfflineCommandInvoker implements CommandInvoker {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());
    private final String DUBBO_258_VERSION = "2.5.8";
    private final String DUBBO_304_VERSION = "3.0.4";
    /**
     * Getters of the provider URL class, looked up on the first provider URL and reused
     * afterwards; they only feed log lines.
     */
    private Method getAddress = null;
    private Method getPath = null;
    /**
     * Static, so it is shared by every instance: once any offline call has uploaded its
     * ShutdownEvent, later calls skip the upload.
     */
    private static boolean hasSendEvent = false;

    /**
     * invoke具体实现
     *
     * @param commandContext 命令上下文，包括命令名和相关参数<key,value>
     * @return invoke结果
     */
    @Override
    public String invoke(CommandContext commandContext) {
        StringBuffer result = new StringBuffer();

        // With no recorded Dubbo runtime, an event carrying the same success text is still
        // uploaded, but hasSendEvent stays false and no flag is changed.
        if (MicroServiceUtil.DUBBO_VERSION.size() <= 0) {
            result.append("SUCCESS, no dubbo service found");

            MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent("DUBBO", "ACTIVE_TRACE_Graceful_Shutdown", result.toString());
            MicroServiceEventUploadUtil.uploadEventAsync(event);
            return "SUCCESS, no dubbo service found";
        }

        // Only the name "offline", in any case, is handled; any other name falls through to the
        // "Can not find" reply at the end.
        if (commandContext.getCommandName().equalsIgnoreCase("offline")) {
            // The shutdown flag is set before any event or unregistration, so
            // OnlineStatusCommandInvoker answers "false" from here on even if the later steps
            // fail.
            ShutDownContext.setShutDown(true);
            MetadataStore.gracefulShutDown();
            long start = System.currentTimeMillis();
            // readOnlyEventResult becomes true once any round of read-only events completes
            // without throwing.
            boolean readOnlyEventResult = false;
            long unregisterTime = System.currentTimeMillis();
            // offlineRes turns false on the first failed step of any entry and never turns back to
            // true.
            boolean offlineRes = true;
            LOGGER.warn("Dubbo graceful shutdown invoke offline start:{}", start);
            for (Map.Entry<String, WeakReference> entry : MicroServiceUtil.DUBBO_VERSION.entrySet()) {
                // Each key holds a prefix and a version separated by a colon. The prefix is
                // prepended unchanged to "dubbo.qos.command.…", so it must carry its own trailing
                // dot.
                String[] versions = entry.getKey().split(":");
                String pre = versions[0];
                String version = versions[1];
                ClassLoader classLoader = (ClassLoader) entry.getValue().get();

                // 先发送readOnly事件，再注销服务
                try {
                    // sendReadOnlyEvent walks all recorded exchange servers, not only those of
                    // this entry, so with several version entries the events are sent once per
                    // entry.
                    sendReadOnlyEvent();
                    readOnlyEventResult = true;
                } catch (Throwable throwable) {
                    offlineRes = false;
                    logInvocationError("Dubbo graceful shutdown sendReadOnlyEvent fail,", throwable);
                }
                // The cost is measured from the command start, so on later entries it also
                // includes the time spent on earlier entries.
                LOGGER.warn("Dubbo graceful shutdown sendReadOnlyEvent cost:" + (System.currentTimeMillis() - start) + " ms");

                // Overwritten for every entry, so the reported unregistration time is that of the
                // last entry.
                unregisterTime = System.currentTimeMillis();
                // Example: version "2.5.6" is below "2.5.8", so providers are unregistered through
                // the saved Alibaba registries instead of the QoS executor.
                if (Utils.lessThanVersion(version, DUBBO_258_VERSION)) {
                    try {
                        // Only exceptions that escape unRegistry itself reach the catch below;
                        // unRegistryInvoke logs and swallows errors from the individual unregister
                        // calls.
                        unRegistry(classLoader);
                        result.append("\t").append("SUCCESS").append("\t")
                                .append(", version:").append(version);
                        LOGGER.warn("Dubbo graceful shutdown invoke offline cost:" + (System.currentTimeMillis() - start) + " ms");
                    } catch (Throwable throwable) {
                        offlineRes = false;
                        logInvocationError("Dubbo Offline fail,", throwable);
                        result.append("\t").append("FAIL")
                                .append(", version:").append(version);
                    }
                } else {
                    // 3.0.4 and later build the executor from FrameworkModel.defaultModel().
                    // Versions from 2.5.8 up to 3.0.4, and versions that do not parse, use the
                    // no-argument constructor below.
                    if (DUBBO_304_VERSION.equals(version) || Utils.lessThanVersion(DUBBO_304_VERSION, version)) {
                        // The context class loader is switched to this runtime's loader for the
                        // reflective calls and is restored in finally, including on failure.
                        ClassLoader tccl = Thread.currentThread().getContextClassLoader();
                        Thread.currentThread().setContextClassLoader(classLoader);
                        try {
                            Class defaultCommandExecutorClass = classLoader.loadClass(pre + "dubbo.qos.command.DefaultCommandExecutor");
                            Class commandContextClass = classLoader.loadClass(pre + "dubbo.qos.command.CommandContext");
                            Constructor commandContextConstructor = commandContextClass.getConstructor(String.class, String[].class, boolean.class);
                            // The values of the argument map become the QoS command's positional
                            // arguments, in the map's iteration order.
                            String[] args = commandContext.getArgsMap().values().toArray(new String[0]);
                            Object command = commandContextConstructor.newInstance(commandContext.getCommandName(), args, true);

                            Class frameworkModelClass = classLoader.loadClass("org.apache.dubbo.rpc.model.FrameworkModel");
                            // FrameworkModel is loaded by its org.apache name whatever the prefix
                            // is, and its static defaultModel() supplies the executor's
                            // constructor argument.
                            Object executor = defaultCommandExecutorClass.getConstructor(frameworkModelClass).newInstance(frameworkModelClass.getMethod("defaultModel").invoke(null));

                            Method execute = defaultCommandExecutorClass.getMethod("execute", commandContextClass);
                            Object res = execute.invoke(executor, command);
                            // Dubbo's "OK" and "service not found" replies both count as success.
                            // Any other reply object is appended as text and leaves offlineRes
                            // unchanged.
                            if ("OK".equals(res)) {
                                result.append("\t").append("SUCCESS").append("\t");
                            } else if ("service not found".equals(res)) {
                                result.append("\t").append("SUCCESS, no dubbo service found").append("\t");

                            } else {
                                result.append("\t").append(res).append("\t");
                            }
                        } catch (Exception e) {
                            offlineRes = false;
                            LOGGER.error("Dubbo Offline fail,", e);
                            // getInvocationError can return null when the exception has no
                            // message; the null is replaced so that the result never contains the
                            // text "null".
                            String errInfo = getInvocationError(e);
                            errInfo = errInfo == null ? "" : errInfo;
                            result.append(errInfo).append("\t").append("FAIL");
                        } finally {
                            Thread.currentThread().setContextClassLoader(tccl);
                        }
                        // Skips the no-argument-constructor path below, which serves the remaining
                        // versions.
                        continue;
                    }

                    ClassLoader tccl = Thread.currentThread().getContextClassLoader();
                    Thread.currentThread().setContextClassLoader(classLoader);
                    try {
                        Class defaultCommandExecutorClass = classLoader.loadClass(pre + "dubbo.qos.command.DefaultCommandExecutor");
                        Class commandContextClass = classLoader.loadClass(pre + "dubbo.qos.command.CommandContext");
                        Constructor commandContextConstructor = commandContextClass.getConstructor(String.class, String[].class, boolean.class);
                        String[] args = null;
                        // A missing argument map yields an empty argument array rather than an
                        // exception.
                        if (commandContext.getArgsMap() == null) {
                            args = new String[0];
                        } else {
                            args = commandContext.getArgsMap().values().toArray(new String[0]);
                        }
                        Object command = commandContextConstructor.newInstance(commandContext.getCommandName(), args, true);

                        Object executor = defaultCommandExecutorClass.getConstructor().newInstance();

                        Method execute = defaultCommandExecutorClass.getMethod("execute", commandContextClass);
                        Object res = execute.invoke(executor, command);
                        if ("OK".equals(res)) {
                            result.append("\t").append("SUCCESS").append("\t");
                        } else if ("service not found".equals(res)) {
                            result.append("\t").append("SUCCESS, no dubbo service found").append("\t");

                        } else {
                            result.append("\t").append(res).append("\t");
                        }

                    } catch (Exception e) {
                        offlineRes = false;
                        LOGGER.error("Dubbo Offline fail,", e);
                        String errInfo = getInvocationError(e);
                        errInfo = errInfo == null ? "" : errInfo;
                        result.append(errInfo).append("\t").append("FAIL");
                    } finally {
                        Thread.currentThread().setContextClassLoader(tccl);
                    }
                }
            }
            // Only the first reporting call uploads. The event carries the host IP, the process
            // id, the completion time, the overall result, the start time in two slots, the
            // read-only outcome, the last unregistration time and the full result text.
            if (!hasSendEvent) {
                ShutdownEvent shutdownEvent = new ShutdownEvent(NetworkUtils.getHostIp(), AppInfoUtils.getPid(),
                        System.currentTimeMillis(), offlineRes, start, start, readOnlyEventResult, unregisterTime, result.toString());
                MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent("DUBBO", "ACTIVE_TRACE_Graceful_Shutdown", shutdownEvent.toString());
                MicroServiceEventUploadUtil.uploadEventAsync(event);
                hasSendEvent = true;
                LOGGER.warn("report event " + shutdownEvent.toString());
            }
            return result.toString();
        }
        // Replies for unknown command names end with a tab, like the per-version entries do.
        return "Can not find " + commandContext.getCommandName() + " command!\t";
    }

    /**
     * 获取插件英文名称
     */
    @Override
    public String getName() {
        return "Dubbo";
    }

    @Override
    public boolean skipShowRes() {
        return false;
    }

    /**
     * Resolves unregister once on the com.alibaba Registry interface, loaded from the given class
     * loader. It then pairs each registry in AlibabaDubboRegistryMap with the provider URL stored
     * under the same key in AlibabaDubboProviderUrlMap.
     */
    private void unRegistry(ClassLoader classLoader) {
        Class registryClass = ClassLoadUtils.loadClass(classLoader, "com.alibaba.dubbo.registry.Registry");
        Class urlClass = ClassLoadUtils.loadClass(classLoader, "com.alibaba.dubbo.common.URL");

        Method unRegistry = ClassLoadUtils.getMethod(registryClass, "unregister", new Class[]{urlClass});
        for (Object key : ShutDownContext.AlibabaDubboRegistryMap.keySet()) {
            Object registry = ShutDownContext.AlibabaDubboRegistryMap.get(key);
            Object providerUrl = ShutDownContext.AlibabaDubboProviderUrlMap.get(key);
            unRegistryOneProviderUrl(registry, providerUrl, unRegistry);
        }
    }

    /**
     * Unregisters one provider, then logs its address, path and elapsed time. Any failure in the
     * log lookup is ignored, so the logging cannot change the outcome.
     */
    private void unRegistryOneProviderUrl(Object registry, Object providerUrl, Method unRegistry) {
        long unregistryStart = System.currentTimeMillis();
        unRegistryInvoke(unRegistry, registry, providerUrl);
        try {
            // The getters come from the first provider URL's class and are cached in the fields;
            // accessibility is still set on every call.
            if (getAddress == null || getPath == null) {
                getAddress = providerUrl.getClass().getDeclaredMethod("getAddress");
                getPath = providerUrl.getClass().getDeclaredMethod("getPath");
            }
            if (getAddress != null && getPath != null) {
                getAddress.setAccessible(true);
                getPath.setAccessible(true);
                String address = (String) getAddress.invoke(providerUrl);
                String path = (String) getPath.invoke(providerUrl);
                LOGGER.warn("Dubbo Offline unregistry address: " + address + " path: " + path + "cost: " + (System.currentTimeMillis() - unregistryStart) + "ms");
            }
        } catch (Exception e) {
        }
        LOGGER.debug("Dubbo Offline registry:" + registry + ", providerUrl:" + providerUrl);
    }

    /**
     * Logs the unwrapped failure instead of rethrowing it, so one failing provider does not stop
     * the loop over the others.
     */
    private void unRegistryInvoke(Method unRegistry, Object registry, Object providerUrl) {
        try {
            unRegistry.invoke(registry, providerUrl);
        } catch (Throwable t) {
            logInvocationError("receive exception:{} when Dubbo Offline registry:" + registry + ", providerUrl:" + providerUrl, t);
        }
    }

    /**
     * Walks both the Alibaba and the Apache server maps. Their values are WeakReferences; a
     * cleared reference passes null on, and the resulting exception is caught and logged in
     * sendOneServerReadOnlyEvent.
     */
    private void sendReadOnlyEvent() {

        for (Object key : ShutDownContext.AlibabaDubboHeaderExchangeServerMap.keySet()) {
            Object server = ((WeakReference) ShutDownContext.AlibabaDubboHeaderExchangeServerMap.get(key)).get();
            sendOneServerReadOnlyEvent(server, key);
        }

        for (Object headerExchangeServer : ShutDownContext.ApacheDubboHeaderExchangeServerMap.keySet()) {
            Object server = ((WeakReference) ShutDownContext.ApacheDubboHeaderExchangeServerMap.get(headerExchangeServer)).get();
            sendOneServerReadOnlyEvent(server, headerExchangeServer);
        }

    }

    /**
     * Invokes the server's declared no-argument sendChannelReadOnlyEvent reflectively and logs any
     * failure. Because of that, sendReadOnlyEvent only throws while walking the maps or casting
     * their values.
     */
    private void sendOneServerReadOnlyEvent(Object server, Object key) {
        try {
            Method sendChannelReadOnlyEvent = server.getClass().getDeclaredMethod("sendChannelReadOnlyEvent");
            sendChannelReadOnlyEvent.setAccessible(true);
            sendChannelReadOnlyEvent.invoke(server);
        } catch (Throwable t) {
            logInvocationError("receive exception:{} when Dubbo graceful shutdown invoke sendChannelReadOnlyEvent server:" + server, t);
        }
        Object obj = null;
        try {
            // The key's channel field is read only for the log line below; if it cannot be read,
            // null is logged.
            Field channel = key.getClass().getDeclaredField("channel");
            channel.setAccessible(true);
            obj = channel.get(key);
        } catch (Throwable e) {
        }
        LOGGER.warn("Dubbo graceful shutdown invoke sendChannelReadOnlyEvent channel:{}", obj);
    }

    /**
     * For an InvocationTargetException the wrapped cause is logged instead of the reflection
     * wrapper, so the log shows the exception thrown inside Dubbo.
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

    /**
     * Returns the wrapped exception's message when there is one, otherwise the exception's own
     * message; either can be null, and the callers replace null with an empty string.
     */
    private String getInvocationError(Throwable t) {
        if (t == null) {
            return "";
        }
        if (t instanceof InvocationTargetException) {
            InvocationTargetException exception = (InvocationTargetException) t;
            if (exception.getTargetException() != null) {
                return exception.getTargetException().getMessage();
            }
        }
        return t.getMessage();
    }

}
