/*
 * After-hook for Alibaba Dubbo ServiceConfig and ReferenceConfig that reports their metadata
 * through MicroServiceMetadataReporter. It does nothing when service queries are degraded or
 * metadata reporting is disabled. For a ServiceConfig, each exported URL loads its interface class
 * and builds a full service definition with copied parameters and default bind address, then
 * reports it as a provider. For a ReferenceConfig, the first argument is treated as the consumer
 * parameter map. It is stamped with the registry IP, wrapped in a consumer URL and reported unless
 * the service is generic.
 */
package com.navercorp.pinpoint.plugin.micro.service.metadata.interceptor;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.utils.NetUtils;
import com.alibaba.dubbo.common.utils.StringUtils;
import com.alibaba.dubbo.config.ReferenceConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.support.ProtocolUtils;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.metadata.MicroServiceMetaData;
import com.navercorp.pinpoint.bootstrap.microservice.metadata.ServiceDefinitionBuilder;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.micro.service.metadata.MicroServiceMetadataReporter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlibabaDubboMetaDataReportInterceptor implements AroundInterceptor {
    private static final PLogger LOGGER = PLoggerFactory.getLogger(AlibabaDubboMetaDataReportInterceptor.class);

    private MicroServiceMetadataReporter microServiceMetadataReporter = new MicroServiceMetadataReporter();

    @Override
    public void before(Object target, Object[] args) {
        //donothing
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        if (DegradeCenter.degradeServiceQuery()) {
            return;
        }

        if (!MicroServiceConfig.isMetadataReportEnable()) {
            return;
        }

        if (target instanceof ServiceConfig) {
            //处理provider变化
            ServiceConfig serviceConfig = (ServiceConfig) target;
            // Provider side reports one record per URL, so a service exported over two protocols
            // or registries yields two reports.
            List<URL> urls = serviceConfig.toUrls();

            for (URL providerUrl : urls) {
                publishProvider(providerUrl);
            }
        } else if (target instanceof ReferenceConfig) {
            //处理consumer变化
            Map<String, String> map = (Map) args[0];
            // Mutates the framework's own argument map; the added "register.ip" is both the URL
            // host and a reported parameter.
            loadRegistryId(map);
            // Port 0 and the interface as path; only the parameters of this URL are used
            // downstream.
            URL consumerURL = new URL("consumer", map.get("register.ip"), 0, map.get("interface"), map);
            publishConsumer(consumerURL);
        }
    }

    private void loadRegistryId(Map<String, String> map) {
        // The environment variable takes precedence over the JVM system property of the same name.
        String hostToRegistry = getSystemProperty("DUBBO_IP_TO_REGISTRY");

        if (StringUtils.isEmpty(hostToRegistry)) {
            hostToRegistry = NetUtils.getLocalHost();
        } else if (NetUtils.isInvalidLocalHost(hostToRegistry)) {
            // Not caught here, so an invalid configured IP propagates out of the after-hook.
            throw new IllegalArgumentException(
                    "Specified invalid registry ip from property: DUBBO_IP_TO_REGISTRY, value:" + hostToRegistry);
        }
        map.put("register.ip", hostToRegistry);
    }

    public void publishProvider(URL providerUrl) throws RpcException {
        if (!needStore(providerUrl)) {
            return;
        }
        try {
            String interfaceName = providerUrl.getParameter("interface");
            if (StringUtils.isNotEmpty(interfaceName)) {
                // Falls back to the interceptor's own loader when the thread has no context
                // loader.
                ClassLoader classLoader = null == Thread.currentThread().getContextClassLoader() ? this.getClass().getClassLoader() : Thread.currentThread().getContextClassLoader();
                // Passing true initializes the class, running its static initializers.
                Class interfaceClass = Class.forName(interfaceName, true, classLoader);

                MicroServiceMetaData microServiceMetaData = ServiceDefinitionBuilder.buildFullDefinition(interfaceClass, providerUrl.getParameters());
                // Replaces whatever parameters the builder set with a mutable copy, so the
                // reporter's additions never touch the URL's map.
                microServiceMetaData.setParameters(new HashMap<String, String>(providerUrl.getParameters()));
                fillBindIpAndPortForDubbo253(microServiceMetaData, providerUrl);

                microServiceMetadataReporter.reportDubboProviderMetadata(microServiceMetaData);
            } else {
                LOGGER.error("publishProvider interfaceName is empty . providerUrl: " + providerUrl.toFullString());
            }
        } catch (ClassNotFoundException e) {
            LOGGER.error("publishProvider getServiceDescriptor error. providerUrl: " + providerUrl.toFullString(), e);
        }
    }

    public void publishConsumer(URL consumerURL) throws RpcException {
        // When generic storing is enabled, generic consumers are reported too; the provider path
        // always applies needStore.
        if (!MicroServiceConfig.isStoreDubboGenericEnable() && !needStore(consumerURL)) {
            return;
        }

        Map<String, String> parameterMap = new HashMap<String, String>(consumerURL.getParameters());
        microServiceMetadataReporter.reportDubboConsumerMetadata(parameterMap);
    }

    /**
     * 填充dubbo 2.5.3版本的bindIp, bindPort
     */
    private void fillBindIpAndPortForDubbo253(MicroServiceMetaData microServiceMetaData, URL providerUrl) {
        Map<String, String> parameters = microServiceMetaData.getParameters();
        if (com.navercorp.pinpoint.common.util.StringUtils.isEmpty(parameters.get("bind.ip"))) {
            parameters.put("bind.ip", providerUrl.getIp());
        }

        if (com.navercorp.pinpoint.common.util.StringUtils.isEmpty(parameters.get("bind.port"))) {
            parameters.put("bind.port", providerUrl.getPort() + "");
        }
    }

    private boolean needStore(URL url) {
        // Dubbo's ProtocolUtils decides from the "generic" parameter; a missing value counts as
        // not generic.
        if (!ProtocolUtils.isGeneric(url.getParameter("generic"))) {
            return true;
        } else {
            LOGGER.debug("The metadata is ignored for this service is generic. The service is: " + url.getParameter("interface", ""));
            return false;
        }
    }

    private static String getSystemProperty(String key) {
        String value = System.getenv(key);
        // An empty environment value is treated like an unset one.
        if (StringUtils.isEmpty(value)) {
            value = System.getProperty(key);
        }
        return value;
    }
}
