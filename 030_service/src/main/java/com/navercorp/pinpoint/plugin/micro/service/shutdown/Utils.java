/*
 * Shared helpers that flip the ShutDownContext flag and run offline, online or re-register
 * commands for Spring Cloud and Dubbo providers through a MicroServiceHandler. They also include a
 * numeric version comparison.
 */
package com.navercorp.pinpoint.plugin.micro.service.shutdown;

import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutDownContext;
import com.navercorp.pinpoint.plugin.micro.service.commands.ApacheDubboReRegisterCommandInvoker;
import com.navercorp.pinpoint.plugin.micro.service.commands.DubboOfflineCommandInvoker;
import com.navercorp.pinpoint.plugin.micro.service.commands.DubboOnlineCommandInvoker;
import com.navercorp.pinpoint.plugin.micro.service.commands.SpringCloudOfflineCommandInvoker;
import com.navercorp.pinpoint.plugin.micro.service.commands.SpringCloudOnlineCommandInvoker;
import com.navercorp.pinpoint.plugin.micro.service.commands.SpringCloudReRegisterCommandInvoker;
import com.navercorp.pinpoint.plugin.micro.service.commands.httpserver.MicroServiceHandler;

/**
 * 统一方法
 */
public class Utils {

    /**
     * Spring Cloud / Dubbo Provider下线
     */
    public static void gracefulShutdown() {
        // The flag is set before the offline commands run, so request handling sees the shutdown
        // state as soon as providers begin going offline.
        ShutDownContext.setShutDown(true);
        // 触发spring-cloud、dubbo下线
        MicroServiceHandler gracefullyShutDownHandler = new MicroServiceHandler("offline");
        gracefullyShutDownHandler.addCommandInvokers(new SpringCloudOfflineCommandInvoker());
        gracefullyShutDownHandler.addCommandInvokers(new DubboOfflineCommandInvoker());
        gracefullyShutDownHandler.exec();
    }

    /**
     * Spring Cloud / Dubbo Provider上线
     */
    public static void dynamicOnline() {
        // The flag is cleared before the online commands run, reversing gracefulShutdown.
        ShutDownContext.setShutDown(false);
        // 触发spring-cloud、dubbo上线
        MicroServiceHandler dynamicOnlineHandler = new MicroServiceHandler("online");
        dynamicOnlineHandler.addCommandInvokers(new SpringCloudOnlineCommandInvoker());
        dynamicOnlineHandler.addCommandInvokers(new DubboOnlineCommandInvoker());
        dynamicOnlineHandler.exec();
    }

    /**
     * 重新注册
     */
    public static void reRegister() {
        // Re-registering leaves the shutdown flag as it is.
        MicroServiceHandler dynamicOnlineHandler = new MicroServiceHandler("re-register");
        dynamicOnlineHandler.addCommandInvokers(new SpringCloudReRegisterCommandInvoker());
        dynamicOnlineHandler.addCommandInvokers(new ApacheDubboReRegisterCommandInvoker());
        dynamicOnlineHandler.exec();
    }

    /**
     * 是否小于指定版本
     */
    public static boolean lessThanVersion(String lessVersion, String targetVersion) {
        // True only when lessVersion is strictly lower, comparing dot-separated integer parts left
        // to right; "1.2.9" against "1.10" gives true because 2 < 10. Null input, a non-numeric
        // part, or a lessVersion with more parts than the target after an equal prefix (which
        // indexes past the target's array) all end in false.
        if (lessVersion != null && targetVersion != null) {
            String[] lessVersionItems = lessVersion.split("\\.");
            String[] targetVersionItems = targetVersion.split("\\.");
            try {
                for (int i = 0; i < lessVersionItems.length; i++) {
                    int lessItem = Integer.valueOf(lessVersionItems[i]);
                    int targetItem = Integer.valueOf(targetVersionItems[i]);
                    if (lessItem < targetItem) {
                        return true;
                    }
                    if (lessItem > targetItem) {
                        return false;
                    }
                }
                // An equal prefix is lower only if the target goes on with a non-zero part:
                // "3.0" < "3.0.4", but "2.7" == "2.7.0".
                for (int i = lessVersionItems.length; i < targetVersionItems.length; i++) {
                    if (Integer.valueOf(targetVersionItems[i]) > 0) {
                        return true;
                    }
                }
            } catch (Throwable e) {
                return false;
            }
        }
        // Equal versions, such as "2.7" against "2.7.0", fall through to false.
        return false;
    }
}
