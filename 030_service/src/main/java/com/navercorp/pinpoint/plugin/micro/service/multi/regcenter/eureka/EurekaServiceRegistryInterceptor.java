/*
 * Builds a second Eureka client after the intercepted call, unless degrade is on and as long as
 * multi Eureka is enabled. It uses the class recorded by EurekaRegistrationInterceptor and the
 * arguments recorded by EurekaCloudClientInterceptor. The client gets a copy of the recorded
 * config whose serviceUrl points only at the additional Eureka address. The new client is stored
 * as "eurekaClient", which ObtainServersInterceptor queries for extra servers and EurekaDegrade
 * cancels.
 */
package com.navercorp.pinpoint.plugin.micro.service.multi.regcenter.eureka;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.plugin.micro.service.MicroServiceUtil;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.netflix.appinfo.ApplicationInfoManager;
import com.netflix.discovery.AbstractDiscoveryClientOptionalArgs;
import com.netflix.discovery.EurekaClientConfig;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;

import org.springframework.beans.BeanUtils;
import org.springframework.context.ApplicationEventPublisher;

public class EurekaServiceRegistryInterceptor implements AroundInterceptor {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    @Override
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {

        if (DegradeCenter.degradeMultiRegCenter()) {
            return;
        }

        createEurekaClient();
    }

    private void createEurekaClient() {
        if (MicroServiceConfig.isEnableMultiEureka()) {
            try {

                // The client is created only once the config has been recorded and no client
                // exists yet. Later calls therefore do nothing, while calls made before the config
                // was captured simply wait for a later call.
                if (null == MicroServiceUtil.EUREKA_MULTI_REGISTRY_MAP.get("eurekaClient")
                        && null != MicroServiceUtil.EUREKA_MULTI_REGISTRY_MAP.get("eurekaClientConfig")) {
                    Class eurekaClientClass = (Class) MicroServiceUtil.EUREKA_MULTI_REGISTRY_MAP.get("eurekaClientClass");

                    // getConstructor finds only a public constructor with exactly these four
                    // parameter types. If there is none, NoSuchMethodException goes to the catch
                    // below.
                    Constructor constructor = eurekaClientClass.getConstructor(
                            ApplicationInfoManager.class,
                            EurekaClientConfig.class,
                            AbstractDiscoveryClientOptionalArgs.class,
                            ApplicationEventPublisher.class);

                    Object applicationInfoManager = MicroServiceUtil.EUREKA_MULTI_REGISTRY_MAP.get("applicationInfoManager");
                    // Works on a fresh copy, so the recorded config keeps its original serviceUrl
                    // and can be copied again.
                    Object eurekaClientConfig = BeanUtils.instantiateClass(MicroServiceUtil.EUREKA_MULTI_REGISTRY_MAP.get("eurekaClientConfig").getClass());
                    BeanUtils.copyProperties(MicroServiceUtil.EUREKA_MULTI_REGISTRY_MAP.get("eurekaClientConfig"), eurekaClientConfig);
                    // getDeclaredField searches only the runtime class of the copy, not its
                    // superclasses. A missing field throws and is caught below.
                    Field serviceUrlField = eurekaClientConfig.getClass().getDeclaredField("serviceUrl");
                    serviceUrlField.setAccessible(true);
                    HashMap<String, String> serviceUrls = new HashMap<String, String>();
                    // The whole map is replaced. If the original config listed several zones, the
                    // new client sees only {"defaultZone" -> additional address}.
                    serviceUrls.put("defaultZone", MicroServiceConfig.getAdditionalEurekaAddress());
                    serviceUrlField.set(eurekaClientConfig, serviceUrls);

                    Object abstractDiscoveryClientOptionalArgs = MicroServiceUtil.EUREKA_MULTI_REGISTRY_MAP.get("abstractDiscoveryClientOptionalArgs");
                    Object applicationEventPublisher = MicroServiceUtil.EUREKA_MULTI_REGISTRY_MAP.get("applicationEventPublisher");

                    Object eurekaClient = constructor.newInstance(applicationInfoManager, eurekaClientConfig, abstractDiscoveryClientOptionalArgs, applicationEventPublisher);
                    MicroServiceUtil.EUREKA_MULTI_REGISTRY_MAP.put("eurekaClient", eurekaClient);
                    LOGGER.warn("Multi Eureka, create Eureka Client Success, Additional Server Address {}, {}", MicroServiceConfig.getAdditionalEurekaAddress(), eurekaClient);
                }
            } catch (Throwable t) {
                LOGGER.error("Multi Eureka, Create EurekaClient error ！", t);
            }
        }
    }


}
