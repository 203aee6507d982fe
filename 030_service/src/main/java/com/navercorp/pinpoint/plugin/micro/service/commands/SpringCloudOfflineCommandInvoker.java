/*
 * Takes the application offline from its Spring Cloud registries and reports a shutdown event.
 * invoke unregisters "nacos" and stamps the read-only event time in ShutDownContext before it
 * checks the command name, so both happen for any command. For the offline command it runs
 * SpringCloudGracefulShutdown, sets the shared shutdown flag, tells MetadataStore, then calls
 * stop() reflectively on each registry in REGISTRY_MAP. The first failure uploads a FAIL event and
 * returns at once. Full success uploads one ShutdownEvent per instance, guarded by hasSendEvent.
 */
package com.navercorp.pinpoint.plugin.micro.service.commands;

import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceEventUploadUtil;
import com.navercorp.pinpoint.bootstrap.microservice.metadata.MetadataStore;
import com.navercorp.pinpoint.bootstrap.microservice.registry.SpringBootRegistry;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutDownContext;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutdownEvent;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.sc.SpringCloudGracefulShutdown;
import com.navercorp.pinpoint.bootstrap.plugin.micro.service.MicroServiceUtil;
import com.navercorp.pinpoint.bootstrap.util.AppInfoUtils;
import com.navercorp.pinpoint.bootstrap.util.NetworkUtils;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.micro.service.commands.httpserver.CommandContext;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Map;

public class SpringCloudOfflineCommandInvoker implements CommandInvoker {
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());
    /**
     * Lets repeated offline commands on this instance report success only once; nothing here
     * resets it.
     */
    private boolean hasSendEvent = false;

    @Override
    public String invoke(CommandContext commandContext) {
        StringBuffer result = new StringBuffer();
        SpringBootRegistry.unRegistry("nacos");

        // start serves as both the offline start time and the read-only time passed to
        // ShutdownEvent below.
        long start = System.currentTimeMillis();
        ShutDownContext.setSpringCloudSendReadOnlyEventTime(start);
        if (commandContext.getCommandName().equalsIgnoreCase(MicroServiceConfig.MICRO_SERVICE_QOS_COMMAND_OFFLINE)) {
            // The result is only logged; the reply depends on the registry loop below.
            String res = SpringCloudGracefulShutdown.gracefulShutdown();
            LOGGER.warn("GracefulShutdown res " + res);
            // With no registries, the graceful shutdown above has still run, but the shutdown flag
            // and MetadataStore are left untouched.
            if (MicroServiceUtil.REGISTRY_MAP.size() == 0) {
                result.append("SUCCESS, no spring cloud registry found");
                MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent("SPRING_CLOUD", "ACTIVE_TRACE_Graceful_Shutdown",
                        result.toString());
                MicroServiceEventUploadUtil.uploadEventAsync(event);

                return "SUCCESS, no spring cloud registry found";
            }
            // Set before any registry stops; SpringCloudOnlineCommandInvoker sets it back to
            // false.
            ShutDownContext.setShutDown(true);
            MetadataStore.gracefulShutDown();

            // Both stay true because any failure returns before the event is built, so the event
            // only ever reports success.
            boolean readOnlyEventResult = true;
            boolean offlineRes = true;

            for (Map.Entry<Class, WeakReference> entry : MicroServiceUtil.REGISTRY_MAP.entrySet()) {
                Class className = entry.getKey();
                try {
                    // getMethod finds only a public stop(), inherited ones included; a missing
                    // method, or a cleared weak reference giving a null target, throws into the
                    // FAIL branch.
                    Method method = className.getMethod("stop");
                    Object object = entry.getValue().get();
                    method.invoke(object);
                    // Class.toString adds the "class " prefix and entries have no separator; this
                    // text reaches only the FAIL event, since success returns "SUCCESS".
                    result.append(className).append(" offline success");
                    LOGGER.warn("micro service agent offline spring cloud registry success, {}", className);
                } catch (Exception e) {
                    LOGGER.warn("Spring Cloud Offline fail,", e);
                    result.append("FAIL");

                    MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent("SPRING_CLOUD", "ACTIVE_TRACE_Graceful_Shutdown",
                            result.toString());
                    MicroServiceEventUploadUtil.uploadEventAsync(event);

                    return "FAIL";
                }
            }

            if (!hasSendEvent) {
                ShutdownEvent shutdownEvent = new ShutdownEvent(NetworkUtils.getHostIp(), AppInfoUtils.getPid(),
                        System.currentTimeMillis(), offlineRes, start, ShutDownContext.getSpringCloudSendReadOnlyEventTime(),
                        readOnlyEventResult, start, "SUCCESS");

                MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent("SPRING_CLOUD", "ACTIVE_TRACE_Graceful_Shutdown",
                        shutdownEvent.toString());
                MicroServiceEventUploadUtil.uploadEventAsync(event);
                hasSendEvent = true;
                LOGGER.warn("report event " + shutdownEvent.toString());
            }

            return "SUCCESS";
        }
        // A non-offline command still unregistered nacos and updated the read-only time above.
        return "";

    }

    @Override
    public String getName() {
        return "SpringCloud";
    }

    @Override
    public boolean skipShowRes() {
        return false;
    }
}
