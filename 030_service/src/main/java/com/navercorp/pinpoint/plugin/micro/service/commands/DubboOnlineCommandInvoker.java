/*
 * Handles the online command, the counterpart of DubboOfflineCommandInvoker. It clears the
 * shutdown flag, exports the Alibaba ServiceConfig beans still held in ShutDownContext, and then
 * brings back the providers of each runtime recorded in MicroServiceUtil.DUBBO_VERSION. Versions
 * below 2.5.8 re-register the saved provider URLs on the saved Alibaba registries. Later versions
 * run Dubbo's QoS command executor reflectively, with the constructor chosen by version. The
 * outcomes are joined into a tab-separated string; unlike offline, no event is uploaded and no
 * overall success flag is kept.
 */
package com.navercorp.pinpoint.plugin.micro.service.commands;

import com.navercorp.pinpoint.bootstrap.microservice.ClassLoadUtils;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.metadata.MetadataStore;
import com.navercorp.pinpoint.bootstrap.microservice.online.StartupContext;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutDownContext;
import com.navercorp.pinpoint.bootstrap.plugin.micro.service.MicroServiceUtil;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.micro.service.commands.httpserver.CommandContext;
import com.navercorp.pinpoint.plugin.micro.service.shutdown.Utils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

/**
 * dubbo online命令的invoke
 */
public class DubboOnlineCommandInvoker implements CommandInvoker {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());
    private final String DUBBO_258_VERSION = "2.5.8";
    private final String DUBBO_304_VERSION = "3.0.4";
    /**
     * Provider URL getters, cached after the first lookup and used only for log lines.
     */
    private Method getAddress = null;
    private Method getPath = null;

    /**
     * invoke具体实现
     *
     * @param commandContext 命令上下文，包括命令名和相关参数<key,value>
     * @return invoke结果
     */
    @Override
    public String invoke(CommandContext commandContext) {
        StringBuffer result = new StringBuffer();

        // Without recorded Dubbo runtimes the reply is a success text, and no flag or store is
        // touched.
        if (MicroServiceUtil.DUBBO_VERSION.size() <= 0) {
            return "SUCCESS, no dubbo service found";
        }

        // The command name is compared, ignoring case, with the configured online command name.
        if (MicroServiceConfig.MICRO_SERVICE_QOS_COMMAND_ONLINE.equalsIgnoreCase(commandContext.getCommandName())) {
            long start = System.currentTimeMillis();
            LOGGER.warn("Dubbo online invoke start:{}", start);
            // Both flags are set before any export or registration, so OnlineStatusCommandInvoker
            // reports "true" even if the steps below fail.
            StartupContext.hasOnline = true;
            ShutDownContext.setShutDown(false);

            // Runs before MetadataStore.online() and the per-version loop, and only for beans in
            // AlibabaDubboServiceConfigBeanMap.
            onlineWhenWithOutExport();

            MetadataStore.online();

            for (Map.Entry<String, WeakReference> entry : MicroServiceUtil.DUBBO_VERSION.entrySet()) {
                // The key is split into the class-name prefix, which ends with its own dot, and
                // the version, just as in the offline command.
                String[] versions = entry.getKey().split(":");
                String pre = versions[0];
                String version = versions[1];
                ClassLoader classLoader = (ClassLoader) entry.getValue().get();
                // Example: "2.5.6" is below "2.5.8", so the saved URLs are registered directly on
                // the saved Alibaba registries.
                if (Utils.lessThanVersion(version, DUBBO_258_VERSION)) {
                    try {
                        // Errors from the individual register calls are logged in registryInvoke;
                        // only exceptions escaping registry reach the catch below.
                        registry(classLoader);
                        result.append("\t").append("SUCCESS").append("\t")
                                .append(", version:").append(version);
                        LOGGER.warn("Dubbo online invoke cost:" + (System.currentTimeMillis() - start) + " ms");

                    } catch (Throwable throwable) {
                        logInvocationError("Dubbo Online fail,", throwable);
                        result.append("\t").append("FAIL")
                                .append(", version:").append(version);
                    }
                } else {
                    // The runtime's class loader is set as the context loader for the reflective
                    // calls and is restored in finally.
                    ClassLoader tccl = Thread.currentThread().getContextClassLoader();
                    Thread.currentThread().setContextClassLoader(classLoader);
                    try {
                        Class defaultCommandExecutorClass = classLoader.loadClass(pre + "dubbo.qos.command.DefaultCommandExecutor");
                        Class commandContextClass = classLoader.loadClass(pre + "dubbo.qos.command.CommandContext");
                        Constructor commandContextConstructor = commandContextClass.getConstructor(String.class, String[].class, boolean.class);
                        String[] args = null;
                        // A missing argument map becomes an empty argument array.
                        if (commandContext.getArgsMap() == null) {
                            args = new String[0];
                        } else {
                            args = commandContext.getArgsMap().values().toArray(new String[0]);
                        }
                        Object command = commandContextConstructor.newInstance(commandContext.getCommandName(), args, true);

                        // 3.0.4 and later build the executor from FrameworkModel.defaultModel(), as in
                        // the offline command. Earlier versions use the no-argument constructor.
                        Object executor;
                        // Example: "3.0.4" matches the equality test and "2.7.8" does not, so only
                        // the first builds its executor from FrameworkModel.defaultModel().
                        if (DUBBO_304_VERSION.equals(version) || Utils.lessThanVersion(DUBBO_304_VERSION, version)) {
                            Class frameworkModelClass = classLoader.loadClass("org.apache.dubbo.rpc.model.FrameworkModel");
                            executor = defaultCommandExecutorClass.getConstructor(frameworkModelClass).newInstance(frameworkModelClass.getMethod("defaultModel").invoke(null));
                        } else {
                            executor = defaultCommandExecutorClass.getConstructor().newInstance();
                        }

                        Method execute = defaultCommandExecutorClass.getMethod("execute", commandContextClass);
                        Object res = execute.invoke(executor, command);
                        // "OK" and "service not found" both count as success; any other reply is
                        // appended as text.
                        if ("OK".equals(res)) {
                            result.append("\t").append("SUCCESS").append("\t");
                        } else if ("service not found".equals(res)) {
                            result.append("\t").append("SUCCESS, no dubbo service found").append("\t");

                        } else {
                            result.append("\t").append(res).append("\t");
                        }
                    } catch (Exception e) {
                        LOGGER.error("Dubbo Offline fail,", e);
                        // A null message is replaced so that the result never contains the text
                        // "null".
                        String errInfo = getInvocationError(e);
                        errInfo = errInfo == null ? "" : errInfo;
                        result.append(errInfo).append("\t").append("FAIL");
                    } finally {
                        Thread.currentThread().setContextClassLoader(tccl);
                    }
                }
            }
            return result.toString();
        }
        return "Can not find " + commandContext.getCommandName() + " command!\t";
    }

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
     * Resolves register once on the com.alibaba Registry interface, then registers the provider
     * URL saved under each key of AlibabaDubboRegistryMap on that key's registry.
     */
    private void registry(ClassLoader classLoader) {
        Class registryClass = ClassLoadUtils.loadClass(classLoader, "com.alibaba.dubbo.registry.Registry");
        Class urlClass = ClassLoadUtils.loadClass(classLoader, "com.alibaba.dubbo.common.URL");

        Method registryMethod = ClassLoadUtils.getMethod(registryClass, "register", new Class[]{urlClass});
        for (Object key : ShutDownContext.AlibabaDubboRegistryMap.keySet()) {
            Object registry = ShutDownContext.AlibabaDubboRegistryMap.get(key);
            Object providerUrl = ShutDownContext.AlibabaDubboProviderUrlMap.get(key);
            registryOneProviderUrl(registry, providerUrl, registryMethod);
        }
    }

    /**
     * Registers one provider, then logs its address, path and elapsed time; failures in the log
     * lookup are ignored.
     */
    private void registryOneProviderUrl(Object registry, Object providerUrl, Method registryMethod) {
        long registryStart = System.currentTimeMillis();
        registryInvoke(registryMethod, registry, providerUrl);
        try {
            // The getters come from the first provider URL's class and are reused for every later
            // URL.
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
     * Logs the unwrapped failure instead of rethrowing it, so the remaining providers are still
     * registered.
     */
    private void registryInvoke(Method registryMethod, Object registry, Object providerUrl) {
        try {
            registryMethod.invoke(registry, providerUrl);
        } catch (Throwable t) {
            logInvocationError("receive exception:{} when Dubbo Online registry:" + registry + ", providerUrl:" + providerUrl, t);
        }
    }

    /**
     * Logs the cause inside an InvocationTargetException rather than the reflection wrapper.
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
     * Invokes doExport, declared on the superclass of each bean's class, on every ServiceConfig
     * bean in AlibabaDubboServiceConfigBeanMap. A bean that exports without error is removed from
     * the map, so a later online call does not export it again; a bean whose export throws stays
     * in the map.
     */
    private void onlineWhenWithOutExport() {
        Method doExport = null;
        boolean hasExchangeTccl = false;
        if (ShutDownContext.AlibabaDubboServiceConfigBeanMap.size() > 0) {
            ClassLoader appClassLoader = null;
            ClassLoader currentClassLoader = null;
            Iterator iterator = ShutDownContext.AlibabaDubboServiceConfigBeanMap.keySet().iterator();
            // The context class loader is switched once, to the loader of the first bean's class,
            // and used for all beans; hasExchangeTccl records whether it must be restored.
            if (iterator.hasNext()) {
                String uniqueServiceName = (String) iterator.next();
                Object serviceConfig = ShutDownContext.AlibabaDubboServiceConfigBeanMap.get(uniqueServiceName);
                appClassLoader = serviceConfig.getClass().getClassLoader();
                currentClassLoader = Thread.currentThread().getContextClassLoader();
                Thread.currentThread().setContextClassLoader(appClassLoader);
                hasExchangeTccl = true;
            }
            try {
                for (String uniqueServiceName : ShutDownContext.AlibabaDubboServiceConfigBeanMap.keySet()) {
                    Object serviceConfig = ShutDownContext.AlibabaDubboServiceConfigBeanMap.get(uniqueServiceName);
                    // doExport is resolved from the first bean and reused for every later bean. If
                    // the lookup fails, nothing is exported, and the finally block still restores
                    // the loader.
                    if (doExport == null) {
                        try {
                            doExport = serviceConfig.getClass().getSuperclass().getDeclaredMethod("doExport");
                            doExport.setAccessible(true);
                        } catch (Throwable e) {
                            LOGGER.error("meet Exception:{}, when get doExport method from serviceConfig.", e);
                            return;
                        }
                    }
                    try {
                        doExport.invoke(serviceConfig);
                        LOGGER.warn("doExport service:{}, when online", uniqueServiceName);
                        ShutDownContext.AlibabaDubboServiceConfigBeanMap.remove(uniqueServiceName);
                    } catch (Throwable e) {
                        LOGGER.error("meet Exception:{}, when invoke doExport " + uniqueServiceName, e);
                    }
                }
            } finally {
                if (hasExchangeTccl) {
                    Thread.currentThread().setContextClassLoader(currentClassLoader);
                }
            }
        }
    }

}
