/*
 * Decides, for each load-balancer server, whether it should be kept out of the list. It ejects
 * endpoints whose recent error rate is too high and keeps them out until a recover time. The
 * public isHealthy builds an "ip:port" key, fetches per-method statistics from ServiceQuality and
 * passes them to the private check. That check reads and updates the per-endpoint IsolationContext
 * map. An ejection stores an OutlierEvent in a volatile field, where it stays until
 * clearOutlierEvent is called or a later ejection replaces it; a recovery after repeated ejections
 * is uploaded at once instead.
 */
package com.navercorp.pinpoint.plugin.micro.service.outlier.sc;

import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceCommonUtil;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceEventUploadUtil;
import com.navercorp.pinpoint.bootstrap.microservice.outlier.OutlierConfig;
import com.navercorp.pinpoint.bootstrap.microservice.outlier.OutlierEvent;
import com.navercorp.pinpoint.bootstrap.microservice.outlier.OutlierInstructionCenter;
import com.navercorp.pinpoint.bootstrap.microservice.outlier.OutlierRecoverEvent;
import com.navercorp.pinpoint.bootstrap.microservice.outlier.ServiceQuality;
import com.navercorp.pinpoint.bootstrap.microservice.outlier.StatisticsData;
import com.navercorp.pinpoint.bootstrap.util.NetworkUtils;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.micro.service.common.IsolationContext;
import com.netflix.loadbalancer.Server;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HealthyServerListFilter {

    /**
     * Method names skipped when summing statistics; being static, it is shared by every instance
     * of this filter.
     */
    public static Set<String> whiteList = new HashSet<>();

    /**
     * Supplies the time window, request and error-rate thresholds and isolation limits used by
     * every check below.
     */
    private OutlierConfig outlierConfig = OutlierConfig.newInstance("25");
    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());

    /**
     * key: ip:port
     */
    private ConcurrentHashMap<String, IsolationContext> isolationContexts = new ConcurrentHashMap<String, IsolationContext>();

    /**
     * Latest ejection event, volatile so a reader on another thread sees the newest one; within
     * this class only clearOutlierEvent resets it.
     */
    private volatile OutlierEvent outlierEvent = null;

    private String serviceName;

    public OutlierEvent getOutlierEvent() {
        return outlierEvent;
    }

    public void clearOutlierEvent() {
        this.outlierEvent = null;
    }

    public boolean isHealthy(Server server) {
        // assume no two same ip|port in serverlist
        String endpoint = server.getHost() + ":" + server.getPort();
        // The name is taken once, from the first server that has MetaInfo, as the ejection event's is.
        if (serviceName == null && server.getMetaInfo() != null) {
            serviceName = server.getMetaInfo().getAppName();
        }
        // The same endpoint string keys both these statistics and the isolationContexts map in the
        // private check.
        Map<String, StatisticsData> qualityMap = ServiceQuality.query(endpoint, "25");
        return isHealthy(endpoint, qualityMap);
    }

    /**
     * 是否是健康节点
     */
    private boolean isHealthy(String endpoint, Map<String, StatisticsData> qualityMap) {
        IsolationContext isolationContext = isolationContexts.get(endpoint);
        // An endpoint still inside its isolation period is unhealthy without looking at
        // statistics; once the recover time passes it is judged afresh, and its context with its
        // multiple is kept for the next decision.
        if (null != isolationContext && isolationContext.getRecoverTime() > System.currentTimeMillis()) {
            return false;
        }
        if (null != qualityMap && !qualityMap.isEmpty()) {
            long allCount = 0;
            long allBizError = 0;
            long allSystemError = 0;
            boolean hasBeenInvokedRecently = false;
            for (Map.Entry<String, StatisticsData> entry : qualityMap.entrySet()) {
                String method = entry.getKey();
                if (whiteList.contains(method)) {
                    continue;
                }
                StatisticsData statisticsData = entry.getValue();
                // Only methods called within the last window count; with a 10-second window, a
                // method last called 12 s ago adds nothing.
                if (statisticsData.getLastInvokeTimeStamp() > System.currentTimeMillis() - outlierConfig.getTimeWindowInSeconds() * 1000) {
                    allCount += statisticsData.getCount();
                    allSystemError += statisticsData.getError();
                    allBizError += statisticsData.getBizErr();
                    hasBeenInvokedRecently = true;
                }
            }
            // No recent calls on any non-whitelisted method means there is no evidence, so the
            // endpoint passes.
            if (!hasBeenInvokedRecently) {
                return true;
            }
            // Too little traffic to judge: with a threshold of 5 requests per second and a 10 s
            // window, fewer than 50 calls pass.
            if (allCount < (outlierConfig.getRequestThreshold() * outlierConfig.getTimeWindowInSeconds())) {
                return true;
            }
            double errorRate;
            // Business errors join system errors only when the config says so; 60 calls with 6
            // system and 3 business errors give 0.15 with them or 0.10 without.
            if (outlierConfig.isShouldCountBizError()) {
                errorRate = 1.0 * (allBizError + allSystemError) / allCount;
            } else {
                errorRate = 1.0 * allSystemError / allCount;
            }
            // Integer division, so 59 calls over a 10 s window report a qps of 5.
            long qps = allCount / outlierConfig.getTimeWindowInSeconds();
            // An ejection instruction for this endpoint forces isolation even when the error rate
            // is below the threshold.
            if (errorRate >= outlierConfig.getErrorRateThreshold() ||
                    OutlierInstructionCenter.needEjection(endpoint, 25)) {
                // First ejection: a new context gets its recover time from the configured
                // isolation time and is stored, so later calls hit the early return above until it
                // passes.
                if (isolationContext == null) {
                    this.logger.warn("[SC Outlier] first outlier endpoint:{},qualityMap:{}", endpoint, qualityMap);
                    isolationContext = new IsolationContext();
                    isolationContext.setRecoverTime(System.currentTimeMillis() +
                            isolationContext.getIsolationTime(this.outlierConfig));
                    this.isolationContexts.put(endpoint, isolationContext);

                    outlierEvent = new OutlierEvent(qps, errorRate, outlierConfig.getErrorRateThreshold(),
                            NetworkUtils.getHostIp(),
                            endpoint, isolationContext.getIsolationTimeMultiple(),
                            isolationContext.getIsolationTime(outlierConfig), isolationContext.getRecoverTime(),
                            outlierConfig.getMaxIsolationRate());
                    outlierEvent.setRegionId(MicroServiceCommonUtil.getRegion());
                    outlierEvent.setRequestThreshold(this.outlierConfig.getRequestThreshold());
                } else {
                    // A repeat ejection raises the multiple before the time is computed, so each
                    // repeat lengthens isolation by whatever IsolationContext derives from the
                    // larger multiple.
                    isolationContext.addIsolationTimeMultiple();
                    long isolationTime = isolationContext.getIsolationTime(this.outlierConfig);
                    isolationContext.setRecoverTime(System.currentTimeMillis() + isolationTime);
                    this.logger.warn("[SC Outlier] continue outlier endpoint:{}, isolationTimeMultiple:{}, isolationTime:{},qualityMap:{}",
                            new Object[]{endpoint, isolationContext.getIsolationTimeMultiple(), isolationTime, qualityMap});

                    outlierEvent = new OutlierEvent(qps, errorRate, outlierConfig.getErrorRateThreshold(),
                            NetworkUtils.getHostIp(),
                            endpoint, isolationContext.getIsolationTimeMultiple(),
                            isolationContext.getIsolationTime(this.outlierConfig),
                            isolationContext.getRecoverTime(), this.outlierConfig.getMaxIsolationRate());
                    outlierEvent.setRequestThreshold(this.outlierConfig.getRequestThreshold());
                    outlierEvent.setRegionId(MicroServiceCommonUtil.getRegion());
                }
                return false;
            } else if (isolationContext != null && isolationContext.getIsolationTimeMultiple() > 1) {
                this.logger.warn("[SC Outlier] outlier recover, endpoint:{}, qualityMap:{}", endpoint, qualityMap);
                long isolationTime;
                // The value sent as isolation time is the multiple capped at the configured
                // maximum; a multiple of 5 with a maximum of 3 sends 3.
                if (isolationContext.getIsolationTimeMultiple() <= this.outlierConfig.getMaxIsolationTimeMultiple()) {
                    isolationTime = isolationContext.getIsolationTimeMultiple();
                } else {
                    isolationTime = this.outlierConfig.getMaxIsolationTimeMultiple();
                }
                OutlierRecoverEvent recoverEvent = new OutlierRecoverEvent(this.serviceName, NetworkUtils.getHostIp(),
                        endpoint, isolationTime, isolationContext.getRecoverTime(), this.outlierConfig.getIsolationTime(),
                        MicroServiceCommonUtil.getRegion());
                // Reset only after the event is built, so the event carries the values from before
                // the reset.
                isolationContext.resetIsolationTimeMultiple();
                MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent("SPRING_CLOUD",
                        "ACTIVE_TRACE_Outlier_Recover", recoverEvent.toString());
                MicroServiceEventUploadUtil.uploadEventAsync(event);
                return true;
            }
        }
        return true;
    }
}
