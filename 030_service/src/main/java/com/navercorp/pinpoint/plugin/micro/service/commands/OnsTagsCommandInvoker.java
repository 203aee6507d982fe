/*
 * Handles the "ons-tags" command, which replaces the RocketMQ consumer tag set held in
 * CanaryConstants with a comma-separated list taken from the "tags" argument. invoke writes the
 * new set to those shared statics and raises ROCKET_MQ_EXCLUDED_TAG_CHANGE_FLAG so that readers of
 * them can notice the change. The invoke field then makes skipShowRes return false.
 */
package com.navercorp.pinpoint.plugin.micro.service.commands;

import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryConstants;
import com.navercorp.pinpoint.bootstrap.plugin.micro.service.MicroServiceUtil;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.micro.service.commands.httpserver.CommandContext;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

public class OnsTagsCommandInvoker implements CommandInvoker {
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());
    boolean invoke = false;

    /**
     * 接受客户端自定义Ons跳过的Tag
     *
     * @param commandContext
     */
    @Override
    public String invoke(CommandContext commandContext) {
        String result = "";
        // Without an args map nothing is read and an empty string is returned.
        if (commandContext.getArgsMap() == null) {
            return result;
        }
        String tags = (String) commandContext.getArgsMap().get("tags");

        // For other command names, the raw tags value, which may be null, is returned and shared
        // state is left unchanged.
        if (commandContext.getCommandName().equalsIgnoreCase("ons-tags")) {
            if (tags == null) {
                return result;
            }
            // split does not trim and HashSet drops duplicates: "a,b,a" gives {a, b}, while "a, b"
            // gives "a" and " b".
            CanaryConstants.ROCKET_MQ_CONSUMER_EXCLUDED_TAGS = new HashSet<>(Arrays.asList(tags.split(",")));
            // Raised after the set is replaced; this invoker never lowers it.
            CanaryConstants.ROCKET_MQ_EXCLUDED_TAG_CHANGE_FLAG = true;
            invoke = true;
        }
        return tags;
    }

    @Override
    public String getName() {
        return "ons";
    }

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
        return !invoke;
    }
}
