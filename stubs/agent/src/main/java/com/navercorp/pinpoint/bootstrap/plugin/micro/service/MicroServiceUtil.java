/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the state of the application that the micro-service plug-in
 * records and its commands act on: the Dubbo copies loaded (package prefix:version -> class loader), the Spring
 * Cloud registrations and load balancers, the Spring Cloud server this node registered as, the second-registry
 * clients, and the Nacos logging class to reload. SpringCloudRegistrationInterceptor / RibbonLoadBalancerInterceptor
 * (this package) fill the Spring Cloud parts.
 */
package com.navercorp.pinpoint.bootstrap.plugin.micro.service;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MicroServiceUtil {

    public static final Map<String, WeakReference> DUBBO_VERSION = new ConcurrentHashMap<String, WeakReference>();
    /** registration class (declaring start / stop / register) -> the registration */
    public static final Map<Class, WeakReference> REGISTRY_MAP = new ConcurrentHashMap<Class, WeakReference>();
    public static final Map<String, Object> EUREKA_MULTI_REGISTRY_MAP = new ConcurrentHashMap<String, Object>();
    public static final Map<String, Object> NACOS_MULTI = new ConcurrentHashMap<String, Object>();
    public static final Map<String, Object> NACOS_LOGGING_CLASS_NAME = new ConcurrentHashMap<String, Object>();
    public static final List<String> scServiceNames = new CopyOnWriteArrayList<String>();
    /** service name -> its Ribbon load balancer */
    public static final Map<String, WeakReference> springCloudLoadBalancerReferMap = new ConcurrentHashMap<String, WeakReference>();
    /** the class loader of the agent, for classes it brings (e.g. shaded fastjson) */
    public static final WeakReference<ClassLoader> pingpointClassLoader = new WeakReference<ClassLoader>(MicroServiceUtil.class.getClassLoader());

    private static volatile String springCloudServerIp;
    private static volatile String springCloudServerPort;
    private static volatile String springCloudServerName;
    private static volatile String tomcatContextPath;

    private MicroServiceUtil() {
    }

    public static String getSpringCloudServerIp() {
        return springCloudServerIp;
    }

    public static String getSpringCloudServerPort() {
        return springCloudServerPort;
    }

    public static String getSpringCloudServerName() {
        return springCloudServerName;
    }

    static void setSpringCloudServer(String ip, String port, String name) {
        springCloudServerIp = ip;
        springCloudServerPort = port;
        springCloudServerName = name;
    }

    public static void setTomcatContextPath(String contextPath) {
        tomcatContextPath = contextPath;
    }
}
