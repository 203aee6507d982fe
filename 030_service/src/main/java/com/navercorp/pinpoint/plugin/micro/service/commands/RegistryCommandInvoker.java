/*
 * Answers the registry command with a text listing of the Dubbo registries recorded in
 * ShutDownContext, split into Alibaba and Apache sections. The DUBBO_VERSION check runs before the
 * command name is checked. When it is empty, a DUBBO event is uploaded and a fixed success message
 * is returned, whatever command was sent. Output is always shown because skipShowRes returns
 * false.
 */
package com.navercorp.pinpoint.plugin.micro.service.commands;

import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceEventUploadUtil;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutDownContext;
import com.navercorp.pinpoint.bootstrap.plugin.micro.service.MicroServiceUtil;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.micro.service.commands.httpserver.CommandContext;

public class RegistryCommandInvoker implements CommandInvoker {
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    /**
     * 列出已知的注册中心
     *
     * @param commandContext
     */
    @Override
    public String invoke(CommandContext commandContext) {
        StringBuffer result = new StringBuffer();
        // A size is never negative, so this branch runs exactly when no Dubbo version has been
        // recorded.
        if (MicroServiceUtil.DUBBO_VERSION.size() <= 0) {
            result.append("SUCCESS, no dubbo service found");
            MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent("DUBBO", "ACTIVE_TRACE_Graceful_Shutdown",
                    result.toString());
            MicroServiceEventUploadUtil.uploadEventAsync(event);

            return "SUCCESS, no dubbo service found";
        }
        if (commandContext.getCommandName().equalsIgnoreCase(MicroServiceConfig.MICRO_SERVICE_QOS_COMMAND_REGISTRY)) {
            result.append("ALIBABA DUBBO:\n");
            // Each registry is rendered through its toString, one per line, as "registry :X \n".
            for (Object key : ShutDownContext.AlibabaDubboRegistryMap.keySet()) {
                Object registry = ShutDownContext.AlibabaDubboRegistryMap.get(key);
                result.append("registry :" + registry + " \n");
            }
            result.append("APACHE DUBBO:\n");
            for (Object key : ShutDownContext.ApacheDubboRegistryMap.keySet()) {
                Object registry = ShutDownContext.ApacheDubboRegistryMap.get(key);
                result.append("registry :" + registry + " \n");
            }
            // The Spring Cloud heading is appended with no entries beneath it.
            result.append("SPRING CLOUD:\n");

            return result.toString();
        }
        // Reached only when Dubbo is present but the name does not match; the message ends with a
        // tab.
        return "Can not find " + commandContext.getCommandName() + " command!\t";
    }

    @Override
    public String getName() {
        return MicroServiceConfig.MICRO_SERVICE_QOS_COMMAND_REGISTRY;
    }

    @Override
    public boolean skipShowRes() {
        return false;
    }
}
