/*
 * Handles the "offline" command by shutting down the ONS client that lives in the application's
 * class loader, then reporting the outcome. invoke picks a class loader through findBizClassLoader
 * and loads the shaded MQClientManager class with ClassLoadUtils. If that class is absent, it
 * returns a FAIL message and leaves all state unchanged. When both the class and the loader exist,
 * GracefulShutDown.onsShutDown does the work, the offlineOns flag is raised and an
 * OnsShutdownEvent is uploaded asynchronously. That flag drives skipShowRes, so results are shown
 * only after a shutdown has run.
 */
package com.navercorp.pinpoint.plugin.micro.service.commands;

import com.navercorp.pinpoint.bootstrap.microservice.ClassLoadUtils;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceEventUploadUtil;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.OnsShutdownEvent;
import com.navercorp.pinpoint.bootstrap.plugin.micro.service.MicroServiceUtil;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.micro.service.commands.httpserver.CommandContext;
import com.navercorp.pinpoint.plugin.micro.service.shutdown.GracefulShutDown;

import java.lang.ref.WeakReference;
import java.util.Map;

public class OnsOfflineCommandInvoker implements CommandInvoker {
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    /**
     * Only set to true, at the shutdown step; nothing here resets it, so skipShowRes returns false
     * for every call after the first shutdown.
     */
    boolean offlineOns = false;

    /**
     * 下线ONS客户端并上报事件
     *
     * @param commandContext
     */
    @Override
    public String invoke(CommandContext commandContext) {
        String result = "";
        // Any other command name loads no classes and returns the empty result.
        if (commandContext.getCommandName().equalsIgnoreCase("offline")) {
            ClassLoader classLoader = findBizClassLoader();
            Class mqClientManagerClazz = ClassLoadUtils.loadClass(classLoader, "com.aliyun.openservices.shade.com.alibaba.rocketmq.client.impl.MQClientManager");

            // A null class means there is no ONS client to shut down, so the command fails early
            // and offlineOns stays false.
            if (mqClientManagerClazz == null) {
                return "FAIL, no ons client, so skip ons shutdown.";
            }

            // If no business loader was found but the class still loaded, nothing is shut down and
            // the empty result is returned.
            if (classLoader != null) {
                result = GracefulShutDown.onsShutDown(classLoader, LOGGER, mqClientManagerClazz);
                offlineOns = true;

                // The event always records true as its flag and carries the text returned by
                // onsShutDown.
                OnsShutdownEvent onsShutdownEvent = new OnsShutdownEvent(System.currentTimeMillis(), true, result);
                MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent("ONS", "ACTIVE_TRACE_Graceful_Shutdown", onsShutdownEvent.toString());

                MicroServiceEventUploadUtil.uploadEventAsync(event);

                LOGGER.warn("report event " + onsShutdownEvent.toString());
            }

        }
        return result;
    }

    @Override
    public String getName() {
        return "ons";
    }

    /**
     * Takes the first live loader held in DUBBO_VERSION, then overwrites it with the loader of the
     * first live registry object in REGISTRY_MAP, so a registry's loader wins when both maps have
     * one. Cleared weak references are skipped, and the result is null when neither map yields a
     * loader.
     */
    private ClassLoader findBizClassLoader() {

        ClassLoader bizClassLoader = null;

        // deal with dubbo
        for (Map.Entry<String, WeakReference> entry : MicroServiceUtil.DUBBO_VERSION.entrySet()) {
            ClassLoader classLoader = (ClassLoader) entry.getValue().get();
            if (classLoader != null) {
                bizClassLoader = classLoader;
                break;
            }
        }

        for (Map.Entry<Class, WeakReference> entry : MicroServiceUtil.REGISTRY_MAP.entrySet()) {
            Object registry = entry.getValue().get();

            if (registry == null) {
                continue;
            }

            ClassLoader classLoader = registry.getClass().getClassLoader();

            if (classLoader != null) {
                bizClassLoader = classLoader;
                break;
            }
        }

        return bizClassLoader;

    }



    @Override
    public boolean skipShowRes() {
        return !offlineOns;
    }
}
