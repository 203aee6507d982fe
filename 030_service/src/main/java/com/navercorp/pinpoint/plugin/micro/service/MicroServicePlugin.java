/*
 * Collects, for each target class, the methods to intercept and the interceptor class names. It
 * then registers one transform per class, and that transform looks each method up when the class
 * loads and attaches its interceptor. setup checks the enable flag, fills the hooks map through
 * the add*Hooks methods and registers the transforms. After that it may start the local command
 * server and the shutdown hook. setTransformTemplate must run before setup. A transform only acts
 * when its class is loaded, and a method missing from the loaded version is logged at debug and
 * skipped.
 */
package com.navercorp.pinpoint.plugin.micro.service;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentClass;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentException;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentMethod;
import com.navercorp.pinpoint.bootstrap.instrument.Instrumentor;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformCallback;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplate;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplateAware;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPlugin;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPluginSetupContext;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.micro.service.commands.ApacheDubboOfflineCommandInvoker;
import com.navercorp.pinpoint.plugin.micro.service.commands.ApacheDubboOnlineCommandInvoker;
import com.navercorp.pinpoint.plugin.micro.service.commands.ApacheDubboReRegisterCommandInvoker;
import com.navercorp.pinpoint.plugin.micro.service.commands.CommandInvoker;
import com.navercorp.pinpoint.plugin.micro.service.commands.DubboOfflineCommandInvoker;
import com.navercorp.pinpoint.plugin.micro.service.commands.DubboOnlineCommandInvoker;
import com.navercorp.pinpoint.plugin.micro.service.commands.OnlineStatusCommandInvoker;
import com.navercorp.pinpoint.plugin.micro.service.commands.OnsOfflineCommandInvoker;
import com.navercorp.pinpoint.plugin.micro.service.commands.OnsTagsCommandInvoker;
import com.navercorp.pinpoint.plugin.micro.service.commands.RegistryCommandInvoker;
import com.navercorp.pinpoint.plugin.micro.service.commands.SpringCloudOfflineCommandInvoker;
import com.navercorp.pinpoint.plugin.micro.service.commands.SpringCloudOnlineCommandInvoker;
import com.navercorp.pinpoint.plugin.micro.service.commands.SpringCloudReRegisterCommandInvoker;
import com.navercorp.pinpoint.plugin.micro.service.commands.httpserver.MicroServiceHandler;
import com.navercorp.pinpoint.plugin.micro.service.commands.httpserver.SimpleMicroServiceHttpServer;
import com.navercorp.pinpoint.plugin.micro.service.shutdown.GracefulShutDown;

import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Micro-service governance plug-in: registers each interceptor of this part on the library method it was written
 * for (Dubbo 2.6 com.alibaba and 2.7 org.apache, Spring / Spring Boot, Spring Cloud Netflix and Alibaba, Nacos),
 * starts the local command server (profiler.micro.service.http.server.port, 127.0.0.1) and the shutdown hook.
 * A method a library version lacks is skipped; "name#returnType" picks a method by its return type as well.
 */
public class MicroServicePlugin implements ProfilerPlugin, TransformTemplateAware {

    /**
     * Prefix for interceptors in this plugin's own package; every interceptor is named by a
     * string, not a class literal.
     */
    private static final String PKG = "com.navercorp.pinpoint.plugin.micro.service.";
    /**
     * Prefix for interceptors that live in the bootstrap package instead.
     */
    private static final String HOST = "com.navercorp.pinpoint.bootstrap.plugin.micro.service.";
    /**
     * DUBBO and LINE are parallel arrays: index 0 pairs com.alibaba.dubbo. with "Alibaba", and
     * index 1 pairs org.apache.dubbo. with "Apache". The loops read both by the same index, so the
     * two arrays must keep the same length and order.
     */
    private static final String[] DUBBO = {"com.alibaba.dubbo.", "org.apache.dubbo."};
    private static final String[] LINE = {"Alibaba", "Apache"};
    /**
     * Marks a hook on a constructor; the transform then uses getConstructor instead of
     * getDeclaredMethod.
     */
    static final String CONSTRUCTOR = "<init>";

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());
    /**
     * Maps a class name to its hooks. Each hook is a String[] holding the method name (optionally
     * "name#returnType"), the interceptor class name, and then the parameter types. LinkedHashMap
     * keeps insertion order, so transforms are registered, and a class's interceptors are added,
     * in the order hook was called. A second setup call would append every hook again.
     */
    private final Map<String, List<String[]>> hooks = new LinkedHashMap<String, List<String[]>>();
    private TransformTemplate transformTemplate;

    @Override
    public void setTransformTemplate(TransformTemplate transformTemplate) {
        this.transformTemplate = transformTemplate;
    }

    @Override
    public void setup(ProfilerPluginSetupContext context) {
        ProfilerConfig config = context.getConfig();
        // When disabled, nothing is hooked, and neither the command server nor the shutdown hook
        // starts.
        if (!config.readBoolean("profiler.micro.service.enable", true)) {
            logger.info("micro service plugin disabled");
            return;
        }
        // All hooks are collected before any transform is registered, so each class gets a single
        // transform that carries all of its hooks.
        addDubboHooks();
        addSpringHooks();
        addSpringCloudHooks();
        addNacosHooks();
        addGovernanceHooks();
        for (final Map.Entry<String, List<String[]>> entry : hooks.entrySet()) {
            // The callback keeps a reference to entry and reads the class's hook list only when
            // the class loads, which may be long after setup has returned.
            transformTemplate.transform(entry.getKey(), new TransformCallback() {
                @Override
                public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className,
                                            Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
                    InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
                    // With no class to edit, returning null leaves the loaded bytes as they were.
                    if (target == null) {
                        return null;
                    }
                    for (String[] hook : entry.getValue()) {
                        // Parameter types start at index 2. The hook {"close", interceptor, "int"}
                        // gives params {"int"}, and a hook with no types gives an empty array.
                        String[] params = new String[hook.length - 2];
                        System.arraycopy(hook, 2, params, 0, params.length);
                        // "loadNacosData#java.util.Map" splits into the method name and the return
                        // type it must have; a plain name gives a single element.
                        String[] name = hook[0].split("#");
                        InstrumentMethod method = CONSTRUCTOR.equals(name[0]) ? target.getConstructor(params) : target.getDeclaredMethod(name[0], params);
                        // This tells apart methods that share a name and parameters but differ in
                        // return type. A method that was found is dropped when its return type
                        // differs from the part after #, so each of the two loadNacosData hooks
                        // attaches only to its own version.
                        if (method != null && name.length > 1 && !name[1].equals(method.getReturnType())) {
                            method = null;
                        }
                        if (method == null) {
                            // A method the loaded version lacks is not an error; the other hooks
                            // of the class are still applied.
                            logger.debug("{} has no {}, skipped", className, hook[0]);
                        } else {
                            method.addInterceptor(hook[1]);
                        }
                    }
                    // The class bytes are returned even when every hook of the class was skipped.
                    return target.toBytecode();
                }
            });
        }
        if (config.readBoolean("profiler.micro.service.http.server.enable", true)) {
            // The port property falls back to 54199 when unset; the server binds to it through
            // getInstance.
            startCommandServer(config.readInt("profiler.micro.service.http.server.port", 54199));
        }
        if (config.readBoolean("profiler.micro.service.shutdown.hook.enable", true)) {
            // Only the constructor runs here; the GracefulShutDown object is not kept.
            new GracefulShutDown();
        }
        logger.info("micro service plugin loaded");
    }

    /**
     * Appends one hook to the class's list, creating the list on first use. As a result, several
     * calls for one class all end up in its single transform, including the same method with
     * another interceptor or other parameter types. Layout: {method, interceptor,
     * parameterTypes...}.
     */
    private void hook(String className, String method, String interceptor, String... parameterTypes) {
        List<String[]> list = hooks.get(className);
        if (list == null) {
            list = new ArrayList<String[]>();
            hooks.put(className, list);
        }
        String[] hook = new String[parameterTypes.length + 2];
        hook[0] = method;
        hook[1] = interceptor;
        System.arraycopy(parameterTypes, 0, hook, 2, parameterTypes.length);
        list.add(hook);
    }

    /**
     * Registers the same hooks under both Dubbo package roots, building class and interceptor
     * names from the root and its LINE word. For index 1 the timeout interceptor becomes PKG +
     * "timeout.dubbo.apache.ApacheDubboTimeoutUrlInterceptor". The hooks after the loop exist for
     * one root only.
     */
    private void addDubboHooks() {
        for (int i = 0; i < DUBBO.length; i++) {
            String d = DUBBO[i];
            String line = LINE[i];
            String url = d + "common.URL";
            String header = d + "remoting.exchange.support.header.";
            String registryProtocol = d + "registry.integration.RegistryProtocol";
            hook(d + "config.ServiceConfig", "export", PKG + "interceptor.DubboVersionInterceptor");
            hook(registryProtocol, "getRegistry", PKG + "interceptor." + line + "DubboRegistryProtocolRegistryInterceptor", d + "rpc.Invoker");
            // getRegisteredProviderUrl is hooked in two signatures, by Invoker and by two URLs.
            // Each is looked up on its own, so every signature the loaded version declares gets
            // the interceptor.
            hook(registryProtocol, "getRegisteredProviderUrl", PKG + "interceptor." + line + "DubboRegistryProtocolProviderInterceptor", d + "rpc.Invoker");
            hook(registryProtocol, "getRegisteredProviderUrl", PKG + "interceptor." + line + "DubboRegistryProtocolProviderInterceptor", url, url);
            hook(registryProtocol, "getUrlToRegistry", PKG + "interceptor." + line + "DubboRegistryProtocolProviderInterceptor", url, url);
            // A constructor hook, found by its Server parameter; close on the same class gets a
            // different interceptor.
            hook(header + "HeaderExchangeServer", CONSTRUCTOR, PKG + "interceptor." + line + "DubboHeaderExchangServerInterceptor", d + "remoting.Server");
            hook(header + "HeaderExchangeServer", "close", PKG + "interceptor." + line + "DubboOpenSendReadOnlyEventInterceptor", "int");
            hook(header + "HeaderExchangeHandler", "handlerEvent", PKG + "interceptor." + line + "DubboHandlerEventInterceptor",
                    d + "remoting.Channel", d + "remoting.exchange.Request");
            // getDelay, like export, is hooked with no parameter types, so it is looked up with an
            // empty parameter list.
            hook(d + "config.AbstractServiceConfig", "getDelay", PKG + "lossless.DubboDelayedRegistryInterceptor");
            hook(d + "rpc.proxy.AbstractProxyInvoker", "invoke", PKG + "lossless.DubboInvokeInterceptor", d + "rpc.Invocation");
            hook(url, "getParameter", PKG + "interceptor.DubboWarmupOpenInterceptor", "java.lang.String", "long");
            hook(url, "getMethodParameter", PKG + "timeout.dubbo." + line.toLowerCase() + "." + line + "DubboTimeoutUrlInterceptor",
                    "java.lang.String", "java.lang.String", "int");
            hook(d + "config.ServiceConfig", "doExportUrls", PKG + "metadata.interceptor." + line + "DubboMetaDataReportInterceptor");
            hook(d + "config.ReferenceConfig", "createProxy", PKG + "metadata.interceptor." + line + "DubboMetaDataReportInterceptor", "java.util.Map");
        }
        // Only the com.alibaba line gets these two hooks.
        hook("com.alibaba.dubbo.remoting.exchange.support.header.HeaderExchangeChannel", "close",
                PKG + "interceptor.AlibabaDubboHandlerExchangeChannelInterceptor", "int");
        hook("com.alibaba.dubbo.common.threadpool.support.AbortPolicyWithReport", "rejectedExecution",
                PKG + "interceptor.AlibabaDubboAbortPolicyWithReportInterceptor", "java.lang.Runnable", "java.util.concurrent.ThreadPoolExecutor");
        // These four hooks apply to the org.apache line alone.
        hook("org.apache.dubbo.config.AbstractConfig", "appendRuntimeParameters",
                PKG + "metadata.interceptor.ApacheDubboAppendRuntimeParametersInterceptor", "java.util.Map");
        hook("org.apache.dubbo.rpc.cluster.support.ClusterUtils", "mergeUrl",
                PKG + "metadata.interceptor.ApacheDubboClusterUtilsInterceptor", "org.apache.dubbo.common.URL", "java.util.Map");
        hook("org.apache.dubbo.rpc.cluster.RouterChain", "setInvokers", PKG + "metadata.interceptor.ApacheDubboReportAppIdInterceptor", "java.util.List");
        hook("org.apache.dubbo.registry.nacos.NacosRegistryFactory", "createRegistryCacheKey",
                PKG + "interceptor.ApacheDubboNacosRegistryInterceptor", "org.apache.dubbo.common.URL");
    }

    private void addSpringHooks() {
        hook("org.springframework.context.support.AbstractApplicationContext", "publishEvent",
                PKG + "interceptor.SpringApplicationInterceptor", "org.springframework.context.ApplicationEvent");
        // The shutdown interceptor goes on extendInterceptors here, and addGovernanceHooks later
        // adds the auth interceptor to the same method. Both attach, this one first.
        hook("org.springframework.web.servlet.handler.AbstractHandlerMapping", "extendInterceptors",
                PKG + "shutdown.GracefulShutDownRegisterInterceptor", "java.util.List");
        hook("org.springframework.beans.factory.support.DefaultListableBeanFactory", "preInstantiateSingletons",
                PKG + "interceptor.SpringBeanRegistryInterceptor");
        hook("org.springframework.web.servlet.handler.AbstractHandlerMethodMapping", "initHandlerMethods",
                PKG + "interceptor.RequestMappingHandlerMappingInterceptor");
        hook("org.springframework.boot.web.embedded.tomcat.TomcatWebServer", "start", PKG + "interceptor.TomcatWebServerInterceptor");
        // A constructor hook on Tomcat's ApplicationContext, found by its StandardContext
        // parameter.
        hook("org.apache.catalina.core.ApplicationContext", CONSTRUCTOR, PKG + "interceptor.TomcatApplicationContextInterceptor",
                "org.apache.catalina.core.StandardContext");
        hook("org.springframework.boot.autoconfigure.web.ServerProperties", "setPort", PKG + "interceptor.WebServerPropertiesInterceptor",
                "java.lang.Integer");
        hook("org.springframework.boot.context.ContextIdApplicationContextInitializer", "initialize",
                PKG + "interceptor.ContextIdApplicationInterceptor", "org.springframework.context.ConfigurableApplicationContext");
        hook("org.springframework.boot.SpringApplication", "bindToSpringApplication", PKG + "interceptor.SpringEnvironmentInterceptor",
                "org.springframework.core.env.ConfigurableEnvironment");
    }

    private void addSpringCloudHooks() {
        String registration = "org.springframework.cloud.client.serviceregistry.AbstractAutoServiceRegistration";
        // start and register on the same class get different interceptors: the first from the
        // bootstrap package, the second from this plugin.
        hook(registration, "start", HOST + "SpringCloudRegistrationInterceptor");
        hook(registration, "register", PKG + "lossless.SpringCloudDelayedRegisterInterceptor");
        // the Hoxton Eureka registration is no AbstractAutoServiceRegistration: it starts and stops on its own
        hook("org.springframework.cloud.netflix.eureka.serviceregistry.EurekaAutoServiceRegistration", "start",
                HOST + "SpringCloudRegistrationInterceptor");
        hook("com.netflix.loadbalancer.DynamicServerListLoadBalancer", "restOfInit", HOST + "RibbonLoadBalancerInterceptor",
                "com.netflix.client.config.IClientConfig");
        hook("org.springframework.cloud.netflix.ribbon.ZonePreferenceServerListFilter", "getFilteredListOfServers",
                PKG + "interceptor.SpringCloudServerListFilterInterceptor", "java.util.List");
        hook("com.netflix.loadbalancer.AbstractServerPredicate", "getEligibleServers", PKG + "lossless.SpringCloudWarmupInterceptor",
                "java.util.List", "java.lang.Object");
        hook("org.springframework.cloud.netflix.zuul.web.ZuulController", "handleRequest", PKG + "interceptor.SpringCloudZuulFilterInterceptor",
                "javax.servlet.http.HttpServletRequest", "javax.servlet.http.HttpServletResponse");
        String eureka = "org.springframework.cloud.netflix.eureka.";
        // Constructor hooks are matched by their full parameter lists, so a version whose
        // constructor has another signature is skipped.
        hook(eureka + "CloudEurekaClient", CONSTRUCTOR, PKG + "multi.regcenter.eureka.EurekaCloudClientInterceptor",
                "com.netflix.appinfo.ApplicationInfoManager", "com.netflix.discovery.EurekaClientConfig",
                "com.netflix.discovery.AbstractDiscoveryClientOptionalArgs", "org.springframework.context.ApplicationEventPublisher");
        // EurekaRegistration's constructor is hooked in two signatures with the same interceptor.
        // Each signature the loaded version has gets it attached.
        hook(eureka + "serviceregistry.EurekaRegistration", CONSTRUCTOR, PKG + "multi.regcenter.eureka.EurekaRegistrationInterceptor",
                eureka + "CloudEurekaInstanceConfig", "com.netflix.discovery.EurekaClient", eureka + "CloudEurekaClient",
                "org.springframework.beans.factory.ObjectProvider");
        // the Hoxton line builds it from the ApplicationInfoManager instead of the CloudEurekaClient
        hook(eureka + "serviceregistry.EurekaRegistration", CONSTRUCTOR, PKG + "multi.regcenter.eureka.EurekaRegistrationInterceptor",
                eureka + "CloudEurekaInstanceConfig", "com.netflix.discovery.EurekaClient", "com.netflix.appinfo.ApplicationInfoManager",
                "org.springframework.beans.factory.ObjectProvider");
        hook(eureka + "serviceregistry.EurekaServiceRegistry", "register", PKG + "multi.regcenter.eureka.EurekaServiceRegistryInterceptor",
                eureka + "serviceregistry.EurekaRegistration");
        hook("com.netflix.niws.loadbalancer.DiscoveryEnabledNIWSServerList", "obtainServersViaDiscovery",
                PKG + "multi.regcenter.eureka.ObtainServersInterceptor");
        hook("com.netflix.appinfo.ApplicationInfoManager", "registerStatusChangeListener",
                PKG + "multi.regcenter.eureka.RegisterStatusChangeInterceptor", "com.netflix.appinfo.ApplicationInfoManager$StatusChangeListener");
    }

    private void addNacosHooks() {
        String registration = "org.springframework.cloud.client.serviceregistry.Registration";
        hook("com.alibaba.cloud.nacos.registry.NacosServiceRegistry", "register", PKG + "multi.regcenter.nacos.MultiNacosRegisterInterceptor", registration);
        hook("com.alibaba.cloud.nacos.registry.NacosServiceRegistry", "deregister", PKG + "multi.regcenter.nacos.MultiNacosDeregisterInterceptor", registration);
        // getServers gets two interceptors, attached in this order.
        hook("com.alibaba.cloud.nacos.ribbon.NacosServerList", "getServers", PKG + "multi.regcenter.nacos.NacosServerListInterceptor");
        hook("com.alibaba.cloud.nacos.ribbon.NacosServerList", "getServers", PKG + "interceptor.EnvoyXdsNacosServiceListInterceptor");
        // Spring Cloud Alibaba 2.1 loads Properties and listens with receiveConfigInfo; 2.2 loads a Map and listens with innerReceive
        hook("com.alibaba.cloud.nacos.client.NacosPropertySourceBuilder", "loadNacosData#java.util.Properties",
                PKG + "nacos.SCA21xLoadNacosDataInterceptor", "java.lang.String", "java.lang.String", "java.lang.String");
        // Same name, same parameters, different return types: the # suffix decides the match. A
        // version returning Properties gets the SCA21x interceptor, and one returning Map gets the
        // SCA22x one.
        hook("com.alibaba.cloud.nacos.client.NacosPropertySourceBuilder", "loadNacosData#java.util.Map",
                PKG + "nacos.SCA22xLoadNacosDataInterceptor", "java.lang.String", "java.lang.String", "java.lang.String");
        // $1 is Java's binary name for the first anonymous class inside NacosContextRefresher,
        // where the listener methods are hooked.
        hook("com.alibaba.cloud.nacos.refresh.NacosContextRefresher$1", "receiveConfigInfo", PKG + "nacos.SCA21xNacosListenerInterceptor",
                "java.lang.String");
        hook("com.alibaba.cloud.nacos.refresh.NacosContextRefresher$1", "innerReceive", PKG + "nacos.SCA22xNacosListenerInterceptor",
                "java.lang.String", "java.lang.String", "java.lang.String");
        // The same interceptor goes on both the logback and the log4j2 logging classes of the
        // Nacos client.
        hook("com.alibaba.nacos.client.logging.logback.LogbackNacosLogging", "loadConfiguration", PKG + "interceptor.NacosLoggingFixInterceptor");
        hook("com.alibaba.nacos.client.logging.log4j2.Log4J2NacosLogging", "loadConfiguration", PKG + "interceptor.NacosLoggingFixInterceptor");
    }

    /** gray marking, rule matching and routing, mocks, service auth */
    private void addGovernanceHooks() {
        for (int i = 0; i < DUBBO.length; i++) {
            String d = DUBBO[i];
            String line = LINE[i];
            // For index 1 this is PKG + "gray.dubbo.apache.Apache", so the first hook below names
            // ApacheDubboMetadataInterceptor in that package.
            String gray = PKG + "gray.dubbo." + line.toLowerCase() + "." + line;
            hook(d + "config.AbstractConfig", "appendParameters", gray + "DubboMetadataInterceptor", "java.util.Map", "java.lang.Object");
            hook(d + "registry.support.ProviderInvokerWrapper", "getProviderUrl", gray + "DubboModifyOnlineOfflineURL");
            hook(d + "common.extension.ExtensionLoader", "loadResource", PKG + "interceptor." + line + "DubboMockInterceptor",
                    "java.util.Map", "java.lang.ClassLoader", "java.net.URL");
        }
        String alibabaUrl = "com.alibaba.dubbo.common.URL";
        hook("com.alibaba.dubbo.registry.support.AbstractRegistry", "notify", PKG + "gray.dubbo.alibaba.AlibabaDubboNotifyInterceptor",
                alibabaUrl, "com.alibaba.dubbo.registry.NotifyListener", "java.util.List");
        hook("com.alibaba.dubbo.registry.integration.RegistryDirectory", "toInvokers",
                PKG + "interceptor.AlibabaDubboRegistryDirectoryInterceptor", "java.util.List");
        hook("com.alibaba.dubbo.rpc.cluster.directory.AbstractDirectory", "setRouters", PKG + "interceptor.AlibabaDubboRouterInterceptor",
                "java.util.List");
        // getActivateExtension gets the filter interceptor under com.alibaba and the outlier
        // interceptor under org.apache.
        hook("com.alibaba.dubbo.common.extension.ExtensionLoader", "getActivateExtension", PKG + "interceptor.AlibabaDubboFilterInterceptor",
                alibabaUrl, "java.lang.String", "java.lang.String");
        hook("org.apache.dubbo.common.extension.ExtensionLoader", "getActivateExtension", PKG + "outlier.dubbo.apache.OutlierFilterRegisterInterceptor",
                "org.apache.dubbo.common.URL", "java.lang.String", "java.lang.String");
        hook("org.apache.dubbo.rpc.cluster.RouterChain", "initWithRouters", PKG + "interceptor.ApacheDubboRouterInterceptor", "java.util.List");
        // RouterChain also received setInvokers in addDubboHooks, so this class's transform
        // carries three hooks.
        hook("org.apache.dubbo.rpc.cluster.RouterChain", "route", PKG + "interceptor.ApacheDubboRouterrouteInterceptor",
                "org.apache.dubbo.common.URL", "org.apache.dubbo.rpc.Invocation");

        String zuul = "org.springframework.cloud.netflix.zuul.filters.route.";
        // forward is hooked twice, once for each package that RibbonCommandContext can come from.
        // Each interceptor attaches only if the loaded class declares the matching signature.
        hook(zuul + "RibbonRoutingFilter", "forward", PKG + "interceptor.SpringCloudZuul1XRouterInterceptor", zuul + "RibbonCommandContext");
        hook(zuul + "RibbonRoutingFilter", "forward", PKG + "interceptor.SpringCloudZuul2XRouterInterceptor",
                "org.springframework.cloud.netflix.ribbon.support.RibbonCommandContext");
        hook("org.springframework.web.servlet.mvc.method.annotation.RequestResponseBodyMethodProcessor", "readWithMessageConverters",
                PKG + "interceptor.SpringMVCRequestBodyInterceptor", "org.springframework.web.context.request.NativeWebRequest",
                "org.springframework.core.MethodParameter", "java.lang.reflect.Type");
        // each request's pick: the balancer's rules read the server lists through these (a fresh unmodifiable view per call)
        hook("com.netflix.loadbalancer.BaseLoadBalancer", "getAllServers", PKG + "gray.sc.SpringCloudGrayServerListFilterInterceptor");
        hook("com.netflix.loadbalancer.BaseLoadBalancer", "getReachableServers", PKG + "gray.sc.SpringCloudGrayServerListFilterInterceptor");
        // The # suffix limits this hook to the getInstanceResponse overload that returns a
        // Response.
        hook("org.springframework.cloud.loadbalancer.core.RoundRobinLoadBalancer", "getInstanceResponse#org.springframework.cloud.client.loadbalancer.Response",
                PKG + "gray.sc.SpringCloudGrayReactiveServerListInterceptor", "java.util.List");
        hook("com.netflix.loadbalancer.LoadBalancerContext", "noteRequestCompletion", HOST + "SpringCloudCallRecorderInterceptor",
                "com.netflix.loadbalancer.ServerStats", "java.lang.Object", "java.lang.Throwable", "long", "com.netflix.client.RetryHandler");
        // InternalHttpClient gets two hooks on different methods with the same parameters:
        // determineRoute here and doExecute among the mock installers.
        hook("org.apache.http.impl.client.InternalHttpClient", "determineRoute", PKG + "interceptor.InternalHttpClientInterceptor",
                "org.apache.http.HttpHost", "org.apache.http.HttpRequest", "org.apache.http.protocol.HttpContext");

        hook("org.springframework.http.client.support.InterceptingHttpAccessor", "getRequestFactory", PKG + "mock.RestTemplateMockInstallInterceptor");
        hook("okhttp3.OkHttpClient$Builder", CONSTRUCTOR, PKG + "mock.OkHttp3XMockInstallInterceptor");
        hook("com.squareup.okhttp.OkHttpClient", CONSTRUCTOR, PKG + "mock.OkHttp2XMockInstallInterceptor");
        hook("org.apache.http.impl.client.InternalHttpClient", "doExecute", PKG + "mock.ApacheHttpClient4XMockInstallInterceptor",
                "org.apache.http.HttpHost", "org.apache.http.HttpRequest", "org.apache.http.protocol.HttpContext");
        hook("org.apache.commons.httpclient.HttpMethodDirector", "executeWithRetry", PKG + "mock.ApacheHttpClient3XMockInstallInterceptor",
                "org.apache.commons.httpclient.HttpMethod");
        hook("feign.InvocationHandlerFactory$Default", "create", PKG + "mock.FeignMockInstallInterceptor", "feign.Target", "java.util.Map");
        // Second interceptor on extendInterceptors, added after the shutdown one because
        // addGovernanceHooks runs last in setup.
        hook("org.springframework.web.servlet.handler.AbstractHandlerMapping", "extendInterceptors",
                PKG + "auth.sc.AuthRegisterInterceptor", "java.util.List");
    }

    /**
     * Gets the server for the port, adds one handler per command, then starts it, so every handler
     * is in place before start.
     */
    private void startCommandServer(int port) {
        SimpleMicroServiceHttpServer server = SimpleMicroServiceHttpServer.getInstance(port);
        // The health handler is built with its command alone and gets no invokers.
        server.addHandler(new MicroServiceHandler(MicroServiceConfig.MICRO_SERVICE_QOS_COMMAND_HEALTH));
        // The offline handler receives four invokers in this order: Spring Cloud, com.alibaba
        // Dubbo, org.apache Dubbo and Ons.
        server.addHandler(handler(MicroServiceConfig.MICRO_SERVICE_QOS_COMMAND_OFFLINE, new SpringCloudOfflineCommandInvoker(),
                new DubboOfflineCommandInvoker(), new ApacheDubboOfflineCommandInvoker(), new OnsOfflineCommandInvoker()));
        server.addHandler(handler(MicroServiceConfig.MICRO_SERVICE_QOS_COMMAND_ONLINE, new SpringCloudOnlineCommandInvoker(),
                new DubboOnlineCommandInvoker(), new ApacheDubboOnlineCommandInvoker()));
        server.addHandler(handler(MicroServiceConfig.MICRO_SERVICE_QOS_COMMAND_ONLINE_STATUS, new OnlineStatusCommandInvoker()));
        server.addHandler(handler(MicroServiceConfig.MICRO_SERVICE_QOS_COMMAND_REGISTRY, new RegistryCommandInvoker()));
        server.addHandler(handler(MicroServiceConfig.MICRO_SERVICE_QOS_COMMAND_RE_REGISTER, new SpringCloudReRegisterCommandInvoker(),
                new ApacheDubboReRegisterCommandInvoker()));
        // The only command named by a literal rather than a MicroServiceConfig constant.
        server.addHandler(handler("ons-tags", new OnsTagsCommandInvoker()));
        server.start();
    }

    /**
     * Builds a handler for one command and adds the invokers in argument order; with no invokers,
     * the handler has none.
     */
    private static MicroServiceHandler handler(String command, CommandInvoker... invokers) {
        MicroServiceHandler handler = new MicroServiceHandler(command);
        for (CommandInvoker invoker : invokers) {
            handler.addCommandInvokers(invoker);
        }
        return handler;
    }
}
