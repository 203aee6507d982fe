/*
 * Re-registers the instance with each Spring Cloud registry without stopping or restarting it. For
 * the re-register command it calls MetadataStore.online, then reflectively calls the register()
 * method declared on each registry class in REGISTRY_MAP. Results are reported under the
 * ACTIVE_TRACE_Re_Register event type. Unlike the online and offline invokers, it leaves
 * ShutDownContext's shutdown flag alone.
 */
package com.navercorp.pinpoint.plugin.micro.service.commands;

import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceEventUploadUtil;
import com.navercorp.pinpoint.bootstrap.microservice.metadata.MetadataStore;
import com.navercorp.pinpoint.bootstrap.plugin.micro.service.MicroServiceUtil;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.micro.service.commands.httpserver.CommandContext;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Map;

public class SpringCloudReRegisterCommandInvoker implements CommandInvoker {
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    @Override
    public String invoke(CommandContext commandContext) {

        StringBuffer result = new StringBuffer();

        if (commandContext.getCommandName().equalsIgnoreCase(MicroServiceConfig.MICRO_SERVICE_QOS_COMMAND_RE_REGISTER)) {

            // The empty-registry case is reported under the graceful-shutdown event type, not the
            // re-register one.
            if (MicroServiceUtil.REGISTRY_MAP.size() == 0) {
                result.append("SUCCESS, no spring cloud registry found");
                MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent("SPRING_CLOUD", "ACTIVE_TRACE_Graceful_Shutdown",
                        result.toString());
                MicroServiceEventUploadUtil.uploadEventAsync(event);

                return "SUCCESS, no spring cloud registry found";
            }

            MetadataStore.online();

            for (Map.Entry<Class, WeakReference> entry : MicroServiceUtil.REGISTRY_MAP.entrySet()) {
                Class className = entry.getKey();
                try {
                    // register is not public on the registry classes
                    Method method = className.getDeclaredMethod("register");
                    // Without this, invoking a non-public method throws IllegalAccessException.
                    method.setAccessible(true);

                    Object object = entry.getValue().get();
                    method.invoke(object);
                    result.append(className).append(" re-register success");
                    LOGGER.warn("micro service agent spring cloud re-register success, {}", className);
                } catch (Exception e) {
                    LOGGER.warn("Spring Cloud re-register fail,", e);
                    result.append("FAIL");

                    MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent("SPRING_CLOUD", "ACTIVE_TRACE_Re_Register",
                            result.toString());
                    MicroServiceEventUploadUtil.uploadEventAsync(event);

                    // Registries already re-registered in this loop are not rolled back.
                    return "FAIL";
                }
            }

            // The event text lists each class as "class X re-register success", back to back.
            MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent("SPRING_CLOUD", "ACTIVE_TRACE_Re_Register",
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
