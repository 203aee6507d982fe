/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): facts about this application that the
 * micro-service plug-in reports and routes with. Ids come from the settings (profiler.micro.service.app.id,
 * .region, .tenant.id, .agent.mode), the Spring project name and web server port are recorded by the plug-in; with no
 * app id, application name or Spring name set, the app id is the application name of the trace ids.
 */
package com.navercorp.pinpoint.bootstrap.microservice;

import com.navercorp.pinpoint.bootstrap.util.AppInfoUtils;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;
import com.navercorp.pinpoint.profiler.stub.Agent;

import java.lang.reflect.Method;

public final class MicroServiceCommonUtil {

    private static volatile String springProjectName;
    private static volatile Integer webServerPort;

    private MicroServiceCommonUtil() {
    }

    public static String getAppId() {
        String name = springProjectName != null || Agent.getTraceContext() == null ? springProjectName : Agent.getTraceContext().getApplicationName();
        String fallback = ArmsApmConstants.mscAppId != null && !ArmsApmConstants.mscAppId.isEmpty()
                ? ArmsApmConstants.mscAppId : MicroServiceSettings.get("profiler.applicationName", name);
        return MicroServiceSettings.get("profiler.micro.service.app.id", fallback);
    }

    public static String getAgentMode() {
        return MicroServiceSettings.get("profiler.micro.service.agent.mode", "javaagent");
    }

    public static int getPid() {
        return AppInfoUtils.getPid();
    }

    public static String getRegion() {
        return MicroServiceSettings.get("profiler.micro.service.region", ArmsApmConstants.regionId);
    }

    public static String getTenantId() {
        return MicroServiceSettings.get("profiler.micro.service.tenant.id", "");
    }

    public static boolean isMseProVersion() {
        return MicroServiceSettings.getBoolean("profiler.micro.service.pro.version", false);
    }

    public static String getSpringProjectName() {
        return springProjectName;
    }

    public static void setSpringProjectName(String name) {
        springProjectName = name;
    }

    public static Integer getWebServerPort() {
        return webServerPort;
    }

    public static void setWebServerPort(Integer port) {
        webServerPort = port;
    }

    /** a Spring Boot application without Spring Cloud service registration (seen from the context class loader) */
    public static boolean isSpringBootApplication() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return ClassLoadUtils.loadClass(loader, "org.springframework.boot.SpringApplication") != null
                && ClassLoadUtils.loadClass(loader, "org.springframework.cloud.client.serviceregistry.ServiceRegistry") == null;
    }

    /** a system property, else an environment variable, else the agent setting, else the default */
    public static String getSystemParameter(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            value = System.getenv(key);
        }
        return value != null ? value : MicroServiceSettings.get(key, defaultValue);
    }

    /** the parameter type names of a call: the given types, else those of the interface's method of that name */
    public static String[] parameterTypes(String methodName, Class iface, Class[] parameterTypes) {
        Class[] types = parameterTypes;
        if ((types == null || types.length == 0) && iface != null) {
            for (Method method : iface.getMethods()) {
                if (method.getName().equals(methodName)) {
                    types = method.getParameterTypes();
                    break;
                }
            }
        }
        if (types == null) {
            return new String[0];
        }
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            names[i] = types[i].getName();
        }
        return names;
    }
}
