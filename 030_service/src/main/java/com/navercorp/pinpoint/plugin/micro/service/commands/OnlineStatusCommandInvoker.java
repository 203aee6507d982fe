/*
 * Answers the online-status command with "true" or "false", derived from the shutdown flag that
 * the offline and online invokers set in ShutDownContext.
 */
package com.navercorp.pinpoint.plugin.micro.service.commands;

import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutDownContext;
import com.navercorp.pinpoint.bootstrap.plugin.micro.service.MicroServiceUtil;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.micro.service.commands.httpserver.CommandContext;

/**
 * online status命令的invoke
 */
public class OnlineStatusCommandInvoker implements CommandInvoker {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    /**
     * invoke具体实现
     *
     * @param commandContext 命令上下文，包括命令名和相关参数<key,value>
     * @return invoke结果
     */
    @Override
    public String invoke(CommandContext commandContext) {
        // Without any recorded Dubbo runtime the answer is "false", the same as for a shut-down
        // process or an unknown command name.
        if (MicroServiceUtil.DUBBO_VERSION.size() <= 0) {
            LOGGER.warn("query status fail, no dubbo service find.");
            return "false";
        }

        if (MicroServiceConfig.MICRO_SERVICE_QOS_COMMAND_ONLINE_STATUS.equalsIgnoreCase(commandContext.getCommandName())) {
            LOGGER.warn("query status success, isShutdown: " + ShutDownContext.isShutDown());
            // Example: after offline sets the flag, isShutDown() is true and the reply is "false";
            // after online clears it, the reply is "true".
            return !ShutDownContext.isShutDown() + "";
        }
        LOGGER.warn("query status fail, command not fixed.");
        return "false";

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
}
