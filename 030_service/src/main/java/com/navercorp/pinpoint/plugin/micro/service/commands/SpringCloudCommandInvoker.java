/*
 * Handles the Spring Cloud "offline" command by calling a public no-argument stop method, through
 * reflection, on each registry object in MicroServiceUtil.REGISTRY_MAP, which is keyed by class.
 * The outcome is uploaded as an asynchronous shutdown event. Any other command returns an empty
 * string.
 */
package com.navercorp.pinpoint.plugin.micro.service.commands;

import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceEventUploadUtil;
import com.navercorp.pinpoint.bootstrap.plugin.micro.service.MicroServiceUtil;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.micro.service.commands.httpserver.CommandContext;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Map;

public class SpringCloudCommandInvoker implements CommandInvoker {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    @Override
    public String invoke(CommandContext commandContext) {
        StringBuffer result = new StringBuffer();
        if (commandContext.getCommandName().equalsIgnoreCase("offline")) {
            // The flag is set before the empty check and before any stop call, so it stays set
            // when there is no registry or a stop fails.
            MicroServiceConfig.setShutDown(true);
            if (MicroServiceUtil.REGISTRY_MAP.size() == 0) {
                result.append("SUCCESS, no spring cloud registry found");
                MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent("SPRING CLOUD", "ACTIVE_TRACE_Graceful_Shutdown", result.toString());
                MicroServiceEventUploadUtil.uploadEventAsync(event);
                return "SUCCESS, no spring cloud registry found";
            }
            for (Map.Entry<Class, WeakReference> entry : MicroServiceUtil.REGISTRY_MAP.entrySet()) {
                Class className = entry.getKey();
                try {
                    // stop is looked up on the map key rather than on the referent's runtime
                    // class, so it must be public on that class or a supertype.
                    Method method = className.getMethod("stop");
                    Object object = entry.getValue().get();
                    method.invoke(object);
                    result.append(className).append(" offline success");
                    LOGGER.warn("micro service agent offline spring cloud registry success, {}", className);
                } catch (Exception e) {
                    LOGGER.warn("Spring Cloud Offline fail,", e);
                    // The first failure returns "FAIL" at once and leaves later registries
                    // unstopped. The event then carries the earlier successes plus "FAIL", for
                    // example "class A offline successFAIL".
                    result.append("FAIL");
                    MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent("SPRING CLOUD", "ACTIVE_TRACE_Graceful_Shutdown", result.toString());
                    MicroServiceEventUploadUtil.uploadEventAsync(event);
                    return "FAIL";
                }
            }
            MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent("SPRING CLOUD", "ACTIVE_TRACE_Graceful_Shutdown", result.toString());
            MicroServiceEventUploadUtil.uploadEventAsync(event);
            // The caller sees only "SUCCESS"; the per-class detail goes to the event alone.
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
