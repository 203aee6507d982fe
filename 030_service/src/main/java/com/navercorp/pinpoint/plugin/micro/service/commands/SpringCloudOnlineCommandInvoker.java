/*
 * Brings the application back into its Spring Cloud registries, undoing the offline command. For
 * the online command it clears the shared shutdown flag in ShutDownContext and calls
 * MetadataStore.online. It then invokes the public start() method reflectively on each registry in
 * REGISTRY_MAP and reports the result as an asynchronous event. Any other command name does
 * nothing and returns an empty string.
 */
package com.navercorp.pinpoint.plugin.micro.service.commands;

import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceEventUploadUtil;
import com.navercorp.pinpoint.bootstrap.microservice.metadata.MetadataStore;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutDownContext;
import com.navercorp.pinpoint.bootstrap.plugin.micro.service.MicroServiceUtil;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.micro.service.commands.httpserver.CommandContext;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Map;

public class SpringCloudOnlineCommandInvoker implements CommandInvoker {
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    @Override
    public String invoke(CommandContext commandContext) {
        StringBuffer result = new StringBuffer();

        if (commandContext.getCommandName().equalsIgnoreCase(MicroServiceConfig.MICRO_SERVICE_QOS_COMMAND_ONLINE)) {
            // Without registries, the shutdown flag and MetadataStore stay as they are; only an
            // event is sent.
            if (MicroServiceUtil.REGISTRY_MAP.size() == 0) {
                result.append("SUCCESS, no spring cloud registry found");
                MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent("SPRING_CLOUD", "ACTIVE_TRACE_Graceful_Shutdown",
                        result.toString());
                MicroServiceEventUploadUtil.uploadEventAsync(event);

                return "SUCCESS, no spring cloud registry found";
            }
            // Cleared before any registry starts, so the flag stays false even if a later start()
            // fails.
            ShutDownContext.setShutDown(false);
            MetadataStore.online();
            for (Map.Entry<Class, WeakReference> entry : MicroServiceUtil.REGISTRY_MAP.entrySet()) {
                Class className = entry.getKey();
                try {
                    // getMethod needs a public start(); a missing method or a collected registry
                    // with a null target throws into the catch.
                    Method method = className.getMethod("start");
                    Object object = entry.getValue().get();
                    method.invoke(object);
                    // The appended text reaches only the uploaded events; the caller always gets
                    // "SUCCESS" or "FAIL".
                    result.append(className).append(" offline success");
                    LOGGER.warn("micro service agent offline spring cloud registry success, {}", className);
                } catch (Exception e) {
                    LOGGER.warn("Spring Cloud Offline fail,", e);
                    result.append("FAIL");

                    MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent("SPRING_CLOUD", "ACTIVE_TRACE_Graceful_Shutdown",
                            result.toString());
                    MicroServiceEventUploadUtil.uploadEventAsync(event);

                    // Registries started earlier in the iteration stay started, and the remaining
                    // ones are not tried.
                    return "FAIL";
                }
            }

            // Unlike the offline invoker, a success event is sent on every call, with no guard
            // flag.
            MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent("SPRING_CLOUD", "ACTIVE_TRACE_Graceful_Shutdown",
                    result.toString());
            MicroServiceEventUploadUtil.uploadEventAsync(event);

            return "SUCCESS";
        }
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
