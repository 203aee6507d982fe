/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the micro-service switches and limits. The
 * real agent has them pushed; here each getter reads its setting (system property, then the agent settings) on
 * every call, so a changed setting takes effect at once. The local command names are fixed.
 */
package com.navercorp.pinpoint.bootstrap.microservice;

import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutDownContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MicroServiceConfig {

    public static final String MICRO_SERVICE_QOS_COMMAND_HEALTH = "health";
    public static final String MICRO_SERVICE_QOS_COMMAND_OFFLINE = "offline";
    public static final String MICRO_SERVICE_QOS_COMMAND_ONLINE = "online";
    public static final String MICRO_SERVICE_QOS_COMMAND_ONLINE_STATUS = "online-status";
    public static final String MICRO_SERVICE_QOS_COMMAND_REGISTRY = "registry";
    public static final String MICRO_SERVICE_QOS_COMMAND_RE_REGISTER = "re-register";
    public static final String MICRO_SERVICE_QOS_DUBBO_OFFLINE_COMMAND = "offline";
    public static final String MICRO_SERVICE_QOS_DUBBO_ONLINE_COMMAND = "online";

    private static final String P = "profiler.micro.service.";

    /** request headers passed on with the gray tags (set from the application's alicloud.service.header) */
    public static volatile List<String> TRANS_HEADERS = new ArrayList<String>();
    /** the services a Spring Cloud consumer subscribes to (set from mse.sc.subscribe.services) */
    public static volatile List<String> SC_SUB_SERVICES = new ArrayList<String>();

    private MicroServiceConfig() {
    }

    /** legacy form of ShutDownContext.setShutDown */
    public static void setShutDown(boolean shutDown) {
        ShutDownContext.setShutDown(shutDown);
    }

    public static boolean isCanaryEnable() {
        return MicroServiceSettings.getBoolean(P + "canary.enable", true);
    }

    public static boolean isMockEnable() {
        return MicroServiceSettings.getBoolean(P + "mock.enable", true);
    }

    public static boolean isAuthEnable() {
        return MicroServiceSettings.getBoolean(P + "auth.enable", true);
    }

    public static String getAuthFailurePolicy() {
        return MicroServiceSettings.get(P + "auth.failure.policy", "deny");
    }

    public static boolean isMetadataReportEnable() {
        return MicroServiceSettings.getBoolean(P + "metadata.report.enable", true);
    }

    public static boolean isStoreDubboGenericEnable() {
        return MicroServiceSettings.getBoolean(P + "metadata.store.dubbo.generic", false);
    }

    public static boolean isMseDubboTraceEnbale() {
        return MicroServiceSettings.getBoolean(P + "dubbo.trace.enable", true);
    }

    public static int getMseDubboChannelTrezceMapMaxSize() {
        return MicroServiceSettings.getInt(P + "dubbo.channel.trace.map.max.size", 10000);
    }

    public static boolean isMseRouterSelectEnable() {
        return MicroServiceSettings.getBoolean(P + "router.select.enable", true);
    }

    public static boolean isMseTagTraceEnable() {
        return MicroServiceSettings.getBoolean(P + "tag.trace.enable", true);
    }

    public static boolean isShutdownServerEnable() {
        return MicroServiceSettings.getBoolean(P + "shutdown.server.enable", true);
    }

    /** ms a shutting-down provider named by a response header stays out of the consumers' server lists */
    public static long getShutDownTime() {
        return MicroServiceSettings.getLong(P + "shutdown.server.time", 30000L);
    }

    /** ms the application may wait at context close for in-flight requests */
    public static int getShutDownWaitTime() {
        return MicroServiceSettings.getInt("micro.service.shuthook.wait.time", 10000);
    }

    public static boolean isAutoWait() {
        return MicroServiceSettings.getBoolean(P + "shutdown.auto.wait", true);
    }

    public static int getWaitTimeDelta() {
        return MicroServiceSettings.getInt(P + "shutdown.wait.delta", 500);
    }

    public static int getRequestSpaceWaittime() {
        return MicroServiceSettings.getInt(P + "shutdown.request.space.wait.time", 2000);
    }

    public static int getDubboShutdownChannelMapMaxSize() {
        return MicroServiceSettings.getInt(P + "dubbo.shutdown.channel.map.max.size", 5000);
    }

    public static int getDubboShutdownExchaneServerMapMaxSize() {
        return MicroServiceSettings.getInt(P + "dubbo.shutdown.exchange.server.map.max.size", 1000);
    }

    /** ms a closing client channel waits for its pending calls; a value that is no number throws NumberFormatException */
    public static int getAlibabaDubboClientChanelCloseWait() {
        return Integer.parseInt(MicroServiceSettings.get(P + "dubbo.client.channel.close.wait", "5000"));
    }

    /** ms after which a port file no longer renewed counts as left by a dead process */
    public static long getPortFileRenewalTime() {
        return MicroServiceSettings.getLong(P + "port.file.renewal.time", 30000L);
    }

    public static int getStateRouterThreadNum() {
        return MicroServiceSettings.getInt(P + "state.router.thread.num", 2);
    }

    public static boolean isRegistryEmptyPushRejectEnable() {
        return MicroServiceSettings.getBoolean(P + "registry.empty.push.reject", false);
    }

    public static boolean isEnvoyXdsEnable() {
        return MicroServiceSettings.getBoolean(P + "envoy.xds.enable", false);
    }

    public static boolean getNacosFixEnabled() {
        return MicroServiceSettings.getBoolean(P + "nacos.fix.enable", true);
    }

    /** in nanoseconds */
    public static long getNacosCacheExpireTime() {
        return MicroServiceSettings.getLong(P + "nacos.cache.expire.time", 60L * 1000 * 1000 * 1000);
    }

    public static long getNacosCacheMaxSize() {
        return MicroServiceSettings.getLong(P + "nacos.cache.max.size", 100L);
    }

    public static String getAdditionalNacosAddress() {
        return MicroServiceSettings.get(P + "multi.nacos.address", null);
    }

    public static String getAdditionalNacosNamespace() {
        return MicroServiceSettings.get(P + "multi.nacos.namespace", null);
    }

    /** more Nacos client properties for the additional registry, written k1=v1,k2=v2 (also subscribeOnly / registerOnly) */
    public static Map<String, String> getAdditionalNacosProperties() {
        Map<String, String> properties = new LinkedHashMap<String, String>();
        String text = MicroServiceSettings.get(P + "multi.nacos.properties", "");
        for (String pair : text.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                properties.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return properties;
    }

    public static String getAdditionalEurekaAddress() {
        return MicroServiceSettings.get(P + "multi.eureka.address", null);
    }

    public static boolean isEnableMultiEureka() {
        return getAdditionalEurekaAddress() != null && MicroServiceSettings.getBoolean(P + "multi.eureka.enable", true);
    }
}
