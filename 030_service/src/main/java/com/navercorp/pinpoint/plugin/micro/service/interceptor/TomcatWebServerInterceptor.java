/*
 * After the intercepted web server call in a Spring Boot application, gathers the service name,
 * local IPv4 address, port, pid and dynamic-router environments into a map, reports them as Spring
 * Cloud provider metadata on a background thread, then calls SpringBootRegistry.registry("nacos").
 * The port comes first from the value stored through MicroServiceCommonUtil.setWebServerPort,
 * which WebServerPropertiesInterceptor sets, and otherwise from the target's getPort method.
 * Nothing is done when either DegradeCenter check says to degrade, the application is not Spring
 * Boot, or metadata reporting is disabled.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceCommonUtil;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryConstants;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryUtil;
import com.navercorp.pinpoint.bootstrap.microservice.canary.EnvInfo;
import com.navercorp.pinpoint.bootstrap.microservice.canary.EnvUtils;
import com.navercorp.pinpoint.bootstrap.microservice.metadata.MicroServiceMetaData;
import com.navercorp.pinpoint.bootstrap.microservice.registry.SpringBootRegistry;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;
import com.navercorp.pinpoint.common.util.NetUtils;
import com.navercorp.pinpoint.plugin.micro.service.common.MetadataUtils;
import com.navercorp.pinpoint.plugin.micro.service.metadata.MicroServiceMetadataReporter;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

public class TomcatWebServerInterceptor implements AroundInterceptor {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());
    private final MicroServiceMetadataReporter microServiceMetadataReporter = new MicroServiceMetadataReporter();


    @Override
    public void before(Object target, Object[] args) {

    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        if (DegradeCenter.degradeMSE()) {
            return;
        }

        if (!MicroServiceCommonUtil.isSpringBootApplication()) {
            LOGGER.warn("this is Spring Cloud Application.");
            return;
        }
        try {
            if (DegradeCenter.degradeServiceQuery()) {
                return;
            }

            if (MicroServiceConfig.isMetadataReportEnable()) {
                Integer port = MicroServiceCommonUtil.getWebServerPort();
                // null, -1 and 0 all count as no usable stored port, so the target is asked;
                // getDeclaredMethod sees only a getPort declared on the target's own class.
                if (port == null || port == -1 || port == 0) {
                    Method getPortMethod = target.getClass().getDeclaredMethod("getPort");
                    port = (Integer) getPortMethod.invoke(target);
                }

                final Map<String, String> reportDataMap = new HashMap<String, String>();

                // The configured mscAppName takes precedence; when it is null or empty the Spring
                // project name is used.
                String serviceName = ArmsApmConstants.mscAppName;
                if (StringUtils.isEmpty(ArmsApmConstants.mscAppName)) {
                    serviceName = MicroServiceCommonUtil.getSpringProjectName();
                }

                reportDataMap.put("serviceName", serviceName);
                reportDataMap.put("host", "" + NetUtils.getLocalV4Ip());
                reportDataMap.put("port", "" + port);
                reportDataMap.put("pid", MicroServiceCommonUtil.getPid() + "");

                List<EnvInfo> envList = EnvUtils.parseEnv(CanaryConstants.DYNAMIC_ROUTER_ENVS);
                // The env JSON is added only when at least one environment was parsed; an empty
                // list leaves the key out.
                if (!reportDataMap.containsKey("__micro.service.env__") && !envList.isEmpty()) {
                    reportDataMap.put("__micro.service.env__", CanaryUtil.toJSONString(envList));
                }

                // Building and sending the metadata runs off the calling thread; the map is filled
                // before start and not changed afterwards.
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        long start = System.currentTimeMillis();

                        MicroServiceMetaData metaData = MetadataUtils.buildSpringCloudMetadata(reportDataMap);
                        microServiceMetadataReporter.reportSpringCloudProviderMetadata(metaData);

                        long end = System.currentTimeMillis();
                        if (end - start > 1000) {
                            LOGGER.warn("report Spring Cloud metadata cost time max than 1000 ms in another thread , cost {}",
                                    end - start);
                        }
                    }
                });

                // Daemon, so a slow report never keeps the JVM from exiting.
                thread.setDaemon(true);
                thread.start();

                // Called right after the thread starts, without waiting for the report to finish.
                SpringBootRegistry.registry("nacos");
            }
        } catch (Throwable t) {
            // Any failure, including reflection or cast errors, is logged with the target's class
            // name and not rethrown.
            LOGGER.error("report registration metadata fail,{}", target.getClass().getName(),
                    t);
        }
    }

}
