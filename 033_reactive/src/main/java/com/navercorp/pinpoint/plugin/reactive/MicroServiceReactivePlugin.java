package com.navercorp.pinpoint.plugin.reactive;

import com.navercorp.pinpoint.bootstrap.instrument.InstrumentClass;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentException;
import com.navercorp.pinpoint.bootstrap.instrument.InstrumentMethod;
import com.navercorp.pinpoint.bootstrap.instrument.Instrumentor;
import com.navercorp.pinpoint.bootstrap.instrument.MethodFilters;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformCallback;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplate;
import com.navercorp.pinpoint.bootstrap.instrument.transformer.TransformTemplateAware;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPlugin;
import com.navercorp.pinpoint.bootstrap.plugin.ProfilerPluginSetupContext;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

/**
 * Micro-service plug-in for Spring Cloud Gateway and Dubbo 3: registers each interceptor of this part on the library
 * method it was written for. The gateway's global filter list gains the canary, graceful-shutdown and body-cache
 * filters, the load balancer filters pass tags and match results on, the Ribbon balancers are recorded for the
 * shutdown filter, and Dubbo 3's extension loader gains the mock cluster wrapper and the auth / outlier filters.
 * A method a library version lacks is skipped.
 */
public class MicroServiceReactivePlugin implements ProfilerPlugin, TransformTemplateAware {

    /** the scope MicroServiceCanaryFilter leaves its match results in */
    public static final String CANARY_SCOPE = "MICRO_SERVICE_CANARY_SCOPE";

    private static final String PKG = "com.navercorp.pinpoint.plugin.reactive.";
    private static final String GATEWAY = "org.springframework.cloud.gateway.";
    private static final String EXTENSION_LOADER = "org.apache.dubbo.common.extension.ExtensionLoader";
    private static final String[] EXCHANGE_CHAIN = {"org.springframework.web.server.ServerWebExchange", GATEWAY + "filter.GatewayFilterChain"};

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());
    private TransformTemplate transformTemplate;

    @Override
    public void setTransformTemplate(TransformTemplate transformTemplate) {
        this.transformTemplate = transformTemplate;
    }

    @Override
    public void setup(ProfilerPluginSetupContext context) {
        hook(GATEWAY + "handler.FilteringWebHandler", "<init>", PKG + "interceptor.LoadBalanceClientFilterInterceptor", CANARY_SCOPE,
                "java.util.List");
        hook(GATEWAY + "filter.LoadBalancerClientFilter", "filter", PKG + "interceptor.SpringCloudLoadBalanceClientFilterInterceptor", null,
                EXCHANGE_CHAIN);
        hook(GATEWAY + "filter.ReactiveLoadBalancerClientFilter", "filter", PKG + "interceptor.SpringCloudLoadBalanceClientFilterInterceptor", null,
                EXCHANGE_CHAIN);
        hook("com.netflix.loadbalancer.DynamicServerListLoadBalancer", "restOfInit",
                "com.navercorp.pinpoint.bootstrap.plugin.micro.service.RibbonLoadBalancerInterceptor", null, "com.netflix.client.config.IClientConfig");
        // loadResource: every form (its parameters after the fourth differ between Dubbo 3 releases)
        hook(EXTENSION_LOADER, "loadResource", PKG + "dubbo3.ApacheDubbo3MockInterceptor", null, (String[]) null);
        hook(EXTENSION_LOADER, "getActivateExtension", PKG + "interceptor.ApacheDubboFilterInterceptor", null,
                "org.apache.dubbo.common.URL", "java.lang.String", "java.lang.String");
        logger.info("micro service reactive plugin loaded");
    }

    /** parameterTypes null: every method of that name */
    private void hook(String className, final String methodName, final String interceptor, final String scope, final String... parameterTypes) {
        transformTemplate.transform(className, new TransformCallback() {
            @Override
            public byte[] doInTransform(Instrumentor instrumentor, ClassLoader classLoader, String className,
                                        Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws InstrumentException {
                InstrumentClass target = instrumentor.getInstrumentClass(classLoader, className, classfileBuffer);
                if (target == null) {
                    return null;
                }
                List<InstrumentMethod> methods = new ArrayList<InstrumentMethod>();
                if (parameterTypes == null) {
                    methods.addAll(target.getDeclaredMethods(MethodFilters.name(methodName)));
                } else {
                    InstrumentMethod method = "<init>".equals(methodName) ? target.getConstructor(parameterTypes)
                            : target.getDeclaredMethod(methodName, parameterTypes);
                    if (method != null) {
                        methods.add(method);
                    }
                }
                if (methods.isEmpty()) {
                    logger.debug("{} has no {}, skipped", className, methodName);
                    return null;
                }
                for (InstrumentMethod method : methods) {
                    if (scope == null) {
                        method.addInterceptor(interceptor);
                    } else {
                        method.addScopedInterceptor(interceptor, scope);
                    }
                }
                return target.toBytecode();
            }
        });
    }
}
