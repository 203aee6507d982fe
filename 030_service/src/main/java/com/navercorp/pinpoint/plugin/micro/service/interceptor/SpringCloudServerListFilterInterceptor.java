/*
 * Filters a ribbon server list in place before the load balancer uses it, then records which
 * provider apps appear in the filtered result. before() runs three stages in order: it optionally
 * refills an empty pushed list from the previous one, removes servers marked as shutting down,
 * then ejects unhealthy servers up to a cap derived from the outlier isolation rate. If the health
 * filter holds a pending outlier event, before() fills in the counts, service name and provider
 * app id, uploads it asynchronously and clears it. after() registers each returned server's app id
 * for gray routing and may report consumer metadata. serviceName, upstreamAppId and oldOriginList
 * are instance state shared across calls.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceCommonUtil;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceEventUploadUtil;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryConstants;
import com.navercorp.pinpoint.bootstrap.microservice.common.CommonConstants;
import com.navercorp.pinpoint.bootstrap.microservice.outlier.OutlierConfig;
import com.navercorp.pinpoint.bootstrap.microservice.outlier.OutlierEvent;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.util.StringUtils;
import com.navercorp.pinpoint.plugin.micro.service.common.GrayUtils;
import com.navercorp.pinpoint.plugin.micro.service.metadata.MicroServiceMetadataReporter;
import com.navercorp.pinpoint.plugin.micro.service.outlier.sc.HealthyServerListFilter;
import com.navercorp.pinpoint.plugin.micro.service.shutdown.GracefulShutDownServerListFilter;
import com.netflix.loadbalancer.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.cloud.netflix.ribbon.ZonePreferenceServerListFilter;

/**
 * Removes shut-down and unhealthy servers from the ribbon server list
 * and records the app ids of the filtered providers.
 */
public class SpringCloudServerListFilterInterceptor implements AroundInterceptor {

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());

    private MicroServiceMetadataReporter microServiceMetadataReporter = new MicroServiceMetadataReporter();
    /**
     * Decides per server whether it is healthy, and holds the pending outlier event that before()
     * uploads and then clears.
     */
    private HealthyServerListFilter healthyServerListFilter = new HealthyServerListFilter();

    private GracefulShutDownServerListFilter gracefulShutDownServerListFilter = new GracefulShutDownServerListFilter();
    private OutlierConfig outlierConfig = OutlierConfig.newInstance("25");
    /**
     * Defaults to true; when set, the ejection cap is raised to at least 1, so one unhealthy
     * server can be ejected even when the rate-based cap truncates to 0.
     */
    private boolean isolationCountMinOne = Boolean.valueOf(MicroServiceCommonUtil.getSystemParameter("microservice.sc.outlier.isolationCount.min.one", "true"));

    /**
     * Set once from the first server with metadata and never reset, so a later list keeps the
     * first name seen.
     */
    String serviceName = null;
    /**
     * Overwritten by each ejected server that has metadata, so the uploaded event carries the app
     * id of the last one ejected.
     */
    String upstreamAppId = null;

    /**
     * Stores the list object itself, not a copy, so later in-place removals in the same call also
     * change what a later empty push is refilled from.
     */
    private volatile List<Server> oldOriginList = null;

    /**
     * Collects the shut-down servers first and removes them in a second loop, because removing
     * while iterating the same list would throw ConcurrentModificationException.
     */
    public void cullingShutDownServer(List<Server> originList) {
        List<Server> shutDownServerList = new ArrayList<Server>();
        for (Server server : originList) {
            if (gracefulShutDownServerListFilter.isShutDown(server)) {
                shutDownServerList.add(server);
            }
        }
        for (Server server : shutDownServerList) {
            originList.remove(server);
            logger.warn("micro service graceful shut down remove endpoint:{} from ribbon cache", server.getHostPort());
        }
    }

    @Override
    public void before(Object target, Object[] args) {
        if (DegradeCenter.degradeOutlier()) {
            return;
        }
        Object arg = args[0];
        // The list is edited in place, so every removal below changes what the intercepted filter
        // goes on to process.
        List<Server> originList = (List<Server>) arg;
        if (MicroServiceConfig.isRegistryEmptyPushRejectEnable()) {
            // An empty push is treated as a registry glitch when an earlier list exists: the
            // previous contents are restored rather than leaving no servers.
            if (originList.size() == 0 && oldOriginList != null) {
                originList.addAll(oldOriginList);
            }
            oldOriginList = originList;
        }


        List<Server> unHealthyList = new ArrayList<Server>();
        // With 0 or 1 server nothing is removed, not even a shut-down one, so the caller always
        // keeps its last server.
        if (originList.size() <= 1) {
            return;
        }

        // Shut-down culling runs even when outlier ejection is disabled below.
        this.cullingShutDownServer(originList);


        if (!outlierConfig.isOutlierEnabled()) {
            return;
        }

        // The baseline is taken after shut-down culling, so isolationServerCount counts only
        // outlier ejections.
        int upstreamAllServerCount = originList.size();
        int isolationServerCount = 0;

        for (Server server : originList) {
            if (serviceName == null) {
                Server.MetaInfo metaInfo = server.getMetaInfo();
                if (metaInfo != null) {
                    serviceName = metaInfo.getAppName();
                }
            }
            if (!healthyServerListFilter.isHealthy(server)) {
                unHealthyList.add(server);
            }
        }

        // The cap is the smaller of the rate times the list size (truncated) and size minus 1.
        // Example: rate 0.5 with 5 servers gives 2.5 → 2, and min(2, 4) = 2. With rate 0.1 and 3
        // servers it gives 0, which isolationCountMinOne raises to 1.
        int maxNumberFromConfig = Double.valueOf(outlierConfig.getMaxIsolationRate() * originList.size()).intValue();
        int maxNumberFromList = originList.size() - 1;
        int maxIsolationNumber = maxNumberFromConfig < maxNumberFromList ? maxNumberFromConfig : maxNumberFromList;

        if (isolationCountMinOne) {
            maxIsolationNumber = maxIsolationNumber < 1 ? 1 : maxIsolationNumber;
        }

        // Above the cap, only the first maxIsolationNumber unhealthy servers, in list order, are
        // removed. The rest stay in the list and a threshold warning is logged.
        if (unHealthyList.size() > maxIsolationNumber) {
            int i = 0;
            for (Server server : unHealthyList) {
                if (i >= maxIsolationNumber) {
                    break;
                }
                originList.remove(server);
                i++;
                Map<String, String> providersMetadata = GrayUtils.extractSpringCloudMetadata(server);
                if (null == providersMetadata) {
                    continue;
                }
                upstreamAppId = providersMetadata.get("__micro.service.app.id__");
                logger.debug("SC server {}:{} has been ejected", server.getHost(), server.getHostPort());
            }
            logger.warn("SC ejected servers has reached the threshold, size:{},threshold:{}", unHealthyList.size(), maxIsolationNumber);
        } else {
            for (Server server : unHealthyList) {
                originList.remove(server);
                Map<String, String> providersMetadata = GrayUtils.extractSpringCloudMetadata(server);
                if (null == providersMetadata) {
                    continue;
                }
                upstreamAppId = providersMetadata.get("__micro.service.app.id__");
                logger.debug("SC server {}:{} has been ejected", server.getHost(), server.getHostPort());
            }
        }

        // The number actually removed in this call, e.g. 5 servers with 2 ejected gives 2.
        isolationServerCount = upstreamAllServerCount - originList.size();

        OutlierEvent outlierEvent = healthyServerListFilter.getOutlierEvent();
        // An event exists only if the health filter produced one. Clearing it after upload stops
        // the same event from being sent on the next call.
        if (outlierEvent != null) {
            outlierEvent.setUpstreamAllServerCount(upstreamAllServerCount);
            outlierEvent.setUpStreamAppId(upstreamAppId);
            outlierEvent.setServiceName(serviceName);
            outlierEvent.setIsolationServerCount(isolationServerCount);

            MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent(
                    "SPRING_CLOUD", "ACTIVE_TRACE_Outlier_Ejection", outlierEvent.toString());
            MicroServiceEventUploadUtil.uploadEventAsync(event);
            healthyServerListFilter.clearOutlierEvent();
        }
    }

    /**
     * Collects the app ids of the returned servers for gray rules
     * and reports the consumer metadata.
     */
    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        // This is checked separately from the outlier switch used in before(), so each path can be
        // turned off on its own.
        if (DegradeCenter.degradeMSE()) {
            return;
        }
        // The result is the list after filtering, so app ids come only from servers that were
        // kept.
        List<Server> servers = (List<Server>) result;
        if (servers == null) {
            return;
        }
        for (Server server : servers) {
            Map<String, String> providersMetadata = GrayUtils.extractSpringCloudMetadata(server);
            if (providersMetadata == null) {
                continue;
            }
            String appId = providersMetadata.get("__micro.service.app.id__");
            if (StringUtils.isEmpty(appId)) {
                continue;
            }
            // Gray registration and metadata reporting have independent switches, so either can
            // run without the other.
            if (!DegradeCenter.degradeGray()) {
                CommonConstants.addSubscribeAppId(appId);
                CanaryConstants.putAppId(appId);
            }
            if (!DegradeCenter.degradeServiceQuery() && MicroServiceConfig.isMetadataReportEnable()) {
                Map<String, String> reportDataMap = new HashMap<String, String>();
                // The target is assumed to be a ZonePreferenceServerListFilter. The service name
                // comes from its load balancer stats, and a report is sent once for each server
                // that has an app id.
                String serviceName = ((ZonePreferenceServerListFilter) target).getLoadBalancerStats().getName();
                reportDataMap.put("serviceName", serviceName);
                reportDataMap.put("pid", MicroServiceCommonUtil.getPid() + "");
                reportDataMap.put("remote.project.name", appId);
                microServiceMetadataReporter.reportSpringCloudConsumerMetadata(reportDataMap);
            }
        }
    }
}
