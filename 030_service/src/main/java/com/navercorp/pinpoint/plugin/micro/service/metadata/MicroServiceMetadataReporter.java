/*
 * Builds service metadata records for Dubbo and Spring Cloud providers and consumers and passes
 * them to MetadataStore under the "report" key. Each public entry point prepares a parameter map
 * and then funnels into reportMetadata. reportMetadata adds cut-off, process id and agent and
 * tenant fields, then sets the RPC type. The two static fields are shared by every instance, which
 * matters because each interceptor shown creates its own reporter. A Spring Cloud provider report
 * records the host that later consumer reports reuse, and consumer reports are sent once per
 * service and remote project pair.
 */
package com.navercorp.pinpoint.plugin.micro.service.metadata;

import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceCommonUtil;
import com.navercorp.pinpoint.bootstrap.microservice.metadata.MetadataStore;
import com.navercorp.pinpoint.bootstrap.microservice.metadata.MicroServiceMetaData;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;
import com.navercorp.pinpoint.common.util.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 元数据提交
 */
public class MicroServiceMetadataReporter {
    /**
     * 本地 IP 缓存
     */
    private static String LOCAL_IP = "";
    /**
     * springCloud 调用对象缓存, 避免重复上报
     */
    private static ConcurrentHashMap<String, Object> SPRING_CLOUD_CONSUMER_SET = new ConcurrentHashMap<>();
    /**
     * Placeholder value for the dedup map; only the presence of a key is checked.
     */
    private static final Object VALUE_OBJ = new Object();

    public void reportDubboProviderMetadata(MicroServiceMetaData microServiceMetaData) {
        reportMetadata("dubbo", microServiceMetaData);
    }

    public void reportDubboConsumerMetadata(Map<String, String> parameterMap) {
        MicroServiceMetaData metadata = new MicroServiceMetaData();
        metadata.setParameters(parameterMap);
        reportMetadata("dubbo", metadata);
    }

    public void reportSpringCloudProviderMetadata(MicroServiceMetaData microServiceMetaData) {
        Map<String, String> serviceInfoMap = microServiceMetaData.getParameters();
        serviceInfoMap.put("side", "provider");
        // Overwrites the shared host. A consumer reported before any provider falls back to
        // ArmsApmConstants.serverIp and caches it, and a later provider report replaces it.
        LOCAL_IP = serviceInfoMap.get("host");
        reportMetadata("springCloud", microServiceMetaData);
    }

    public void reportSpringCloudConsumerMetadata(Map<String, String> serviceInfoMap) {
        MicroServiceMetaData metadata = new MicroServiceMetaData();

        // Two lookups that both miss still form a key, so "orderService" with no remote project
        // becomes "orderService_null" and is deduplicated under that key.
        String key = serviceInfoMap.get("serviceName") + "_" + serviceInfoMap.get("remote.project.name");

        if (null != SPRING_CLOUD_CONSUMER_SET.get(key)) {
            return;
        }

        // Writes into the caller's map, which then becomes the reported parameter map.
        serviceInfoMap.put("side", "consumer");
        if (StringUtils.isEmpty(LOCAL_IP)) {
            LOCAL_IP = ArmsApmConstants.serverIp;
        }
        serviceInfoMap.put("host", LOCAL_IP);
        metadata.setParameters(serviceInfoMap);
        reportMetadata("springCloud", metadata);

        // The key is recorded only after reportMetadata returns, so a report that throws is not
        // marked as sent and can be retried.
        SPRING_CLOUD_CONSUMER_SET.put(key, VALUE_OBJ);
    }

    public void reportMetadata(String rpcType, MicroServiceMetaData metaData) {
        // Consumer paths always set a map, but a provider record may arrive without one.
        if (metaData.getParameters() == null) {
            metaData.setParameters(new HashMap<String, String>());
        }
        metaData.getParameters().put("cutOff", metaData.getCutOff());
        metaData.getParameters().put("pid", MicroServiceCommonUtil.getPid() + "");

        // Runs after the caller's entries are in place, so these agent and tenant fields overwrite
        // any same-named keys the caller supplied.
        fillCustomParameters(metaData.getParameters());

        metaData.setServiceType(rpcType);
        MetadataStore.store("report", metaData);
    }

    private void fillCustomParameters(Map<String, String> reportInfoMap) {
        reportInfoMap.put("agentEnv", ArmsApmConstants.agentEnv);
        reportInfoMap.put("msc.appName", ArmsApmConstants.mscAppName);
        reportInfoMap.put("msc.appId", ArmsApmConstants.mscAppId);
        reportInfoMap.put("msc.licenseKey", ArmsApmConstants.mscLicenseKey);
        reportInfoMap.put("project.name", MicroServiceCommonUtil.getAppId());
        reportInfoMap.put("tenant.id", MicroServiceCommonUtil.getTenantId());
        reportInfoMap.put("source", MicroServiceCommonUtil.getAgentMode());
    }

}
