/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): registers a plain Spring Boot application (one without
 * Spring Cloud service registration) in a registry, takes it out again, and subscribes to other services there.
 * Only "nacos" is known: the Nacos client of the application (seen from the context class loader) is used against
 * the server named by the setting profiler.micro.service.registry.nacos.address; without it nothing is done. The
 * instance is this host's address and the recorded web server port, under the Spring project name or app id.
 */
package com.navercorp.pinpoint.bootstrap.microservice.registry;

import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceCommonUtil;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceSettings;
import com.navercorp.pinpoint.bootstrap.microservice.xds.Endpoint;
import com.navercorp.pinpoint.bootstrap.util.NetworkUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class SpringBootRegistry {

    private static final Logger LOGGER = Logger.getLogger(SpringBootRegistry.class.getName());
    private static final String NACOS = "nacos";
    private static final Map<String, Object> NAMING = new ConcurrentHashMap<String, Object>();
    private static volatile boolean registered;

    private SpringBootRegistry() {
    }

    public static synchronized void registry(String type) {
        Object naming = naming(type);
        Integer port = MicroServiceCommonUtil.getWebServerPort();
        if (naming == null || port == null || port <= 0) {
            return;
        }
        try {
            naming.getClass().getMethod("registerInstance", String.class, String.class, int.class)
                    .invoke(naming, serviceName(), NetworkUtils.getHostIp(), port);
            registered = true;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "register in " + type + " failed", e);
        }
    }

    public static synchronized void unRegistry(String type) {
        Object naming = registered ? naming(type) : null;
        Integer port = MicroServiceCommonUtil.getWebServerPort();
        if (naming == null || port == null) {
            return;
        }
        try {
            naming.getClass().getMethod("deregisterInstance", String.class, String.class, int.class)
                    .invoke(naming, serviceName(), NetworkUtils.getHostIp(), port);
            registered = false;
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "deregister from " + type + " failed", e);
        }
    }

    /** a service host name "<svc>-svc[.<namespace>...]" stands for the service <svc> (the name it registers under) */
    public static void subscribe(String host, String type, final NotifyListener listener) {
        String head = host.split("\\.")[0];
        final String service = head.contains("-svc") ? head.substring(0, head.indexOf("-svc")) : host;
        Object naming = naming(type);
        if (naming == null) {
            return;
        }
        try {
            ClassLoader loader = naming.getClass().getClassLoader();
            Class<?> eventListener = Class.forName("com.alibaba.nacos.api.naming.listener.EventListener", false, loader);
            InvocationHandler handler = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if ("onEvent".equals(method.getName()) && args[0] != null
                            && args[0].getClass().getSimpleName().equals("NamingEvent")) {
                        List<?> instances = (List<?>) args[0].getClass().getMethod("getInstances").invoke(args[0]);
                        List<Endpoint> endpoints = new ArrayList<Endpoint>();
                        for (Object instance : instances) {
                            Class<?> c = instance.getClass();
                            if (Boolean.TRUE.equals(c.getMethod("isHealthy").invoke(instance))) {
                                Map<?, ?> metadata = (Map<?, ?>) c.getMethod("getMetadata").invoke(instance);
                                Object tag = metadata == null ? null : metadata.get("__micro.service.tag__");
                                endpoints.add(new Endpoint((String) c.getMethod("getIp").invoke(instance),
                                        (Integer) c.getMethod("getPort").invoke(instance), service,
                                        (Double) c.getMethod("getWeight").invoke(instance), tag == null ? null : tag.toString()));
                            }
                        }
                        listener.notify(endpoints);
                        return null;
                    }
                    if (method.getDeclaringClass() == Object.class) {
                        return "equals".equals(method.getName()) ? proxy == args[0]
                                : "hashCode".equals(method.getName()) ? System.identityHashCode(proxy) : "NotifyListener(" + service + ")";
                    }
                    return null;
                }
            };
            Object proxy = Proxy.newProxyInstance(loader, new Class<?>[]{eventListener}, handler);
            naming.getClass().getMethod("subscribe", String.class, eventListener).invoke(naming, service, proxy);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "subscribe to " + service + " in " + type + " failed", e);
        }
    }

    private static String serviceName() {
        String name = MicroServiceCommonUtil.getSpringProjectName();
        return name == null || name.isEmpty() ? MicroServiceCommonUtil.getAppId() : name;
    }

    private static Object naming(String type) {
        String address = MicroServiceSettings.get("profiler.micro.service.registry.nacos.address", null);
        if (!NACOS.equals(type) || address == null) {
            return null;
        }
        Object naming = NAMING.get(address);
        if (naming == null) {
            try {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                Class<?> factory = Class.forName("com.alibaba.nacos.api.naming.NamingFactory", true, loader);
                naming = factory.getMethod("createNamingService", String.class).invoke(null, address);
                NAMING.put(address, naming);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "no Nacos client for " + address, e);
                return null;
            }
        }
        return naming;
    }
}
