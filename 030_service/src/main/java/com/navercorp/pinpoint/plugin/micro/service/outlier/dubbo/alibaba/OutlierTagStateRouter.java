/*
 * State router for Dubbo that keeps poorly performing endpoints out of the candidate list. pool()
 * first lets calculateInvokers add, extend or remove isolation entries from ServiceQuality
 * statistics, then rechecks each isolated endpoint still present with healthy(), drops up to a
 * capped number, and stores the remaining invokers as the "available" BitList in a RouterCache.
 * route() later intersects the incoming invokers with that cached pool. The isolationContexts map,
 * keyed by "host:port", persists across pool calls and holds each endpoint's recover time and
 * isolation multiple.
 */
package com.navercorp.pinpoint.plugin.micro.service.outlier.dubbo.alibaba;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcException;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceCommonUtil;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceEventUploadUtil;
import com.navercorp.pinpoint.bootstrap.microservice.outlier.OutlierConfig;
import com.navercorp.pinpoint.bootstrap.microservice.outlier.OutlierInstructionCenter;
import com.navercorp.pinpoint.bootstrap.microservice.outlier.ServiceQuality;
import com.navercorp.pinpoint.bootstrap.microservice.outlier.StatisticsData;
import com.navercorp.pinpoint.bootstrap.microservice.util.BitList;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.micro.service.common.IsolationContext;
import com.navercorp.pinpoint.plugin.micro.service.dubbo.alibaba.router.RouterCache;
import com.navercorp.pinpoint.plugin.micro.service.dubbo.alibaba.router.StateRouter;
import com.navercorp.pinpoint.plugin.micro.service.dubbo.alibaba.router.StateRouterOrder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OutlierTagStateRouter implements StateRouter {
    private OutlierConfig outlierConfig = OutlierConfig.newInstance("7");
    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());
    /**
     * Insertion-ordered, so endpoints isolated earlier are rechecked first in pool() and take the
     * slots under the isolation cap before later ones.
     */
    private LinkedHashMap<String, IsolationContext> isolationContexts = new LinkedHashMap<String, IsolationContext>();
    /**
     * Static: after any failure in pool(), every instance stops isolating and marks all invokers
     * available from then on.
     */
    private static boolean exeception = false;

    /**
     * When true, which is the default, at least one endpoint may be isolated even if the rate and
     * list-size limits round down to zero.
     */
    private boolean isolationCountMinOne =
            Boolean.valueOf(MicroServiceCommonUtil.getSystemParameter("microservice.dubbo.outlier.isolationCount.min.one","true"));


    /**
     * An endpoint inside its recover time is unhealthy whatever its statistics say. With no
     * statistics, no call within the time window, or too few calls, it counts as healthy.
     * Otherwise it is unhealthy when its error rate reaches the threshold or the instruction
     * center asks for ejection.
     */
    private boolean healthy(String endpoint) {
        IsolationContext isolationContext = isolationContexts.get(endpoint);
        Map<String, StatisticsData> qualityMap = ServiceQuality.query(endpoint, "7");
        if (null != isolationContext && isolationContext.getRecoverTime() > System.currentTimeMillis()) {
            return false;
        }

        if (null == qualityMap || qualityMap.isEmpty()) {
            return  true;
        }
        long allCount = 0;
        double errorRate = 0;
        boolean hasBeenInvokedRecently = false;

        // The "*" entry holds the endpoint's totals; the error rate is one minus either the rate
        // that also counts business errors or the system-only rate, as the config selects.
        StatisticsData statisticsData = qualityMap.get("*");
        if(statisticsData.getLastInvokeTimeStamp() > System.currentTimeMillis() - outlierConfig.getTimeWindowInSeconds() * 1000){
            if(outlierConfig.isShouldCountBizError()){
                errorRate = 1 - statisticsData.getSuccessRate();
            } else {
                errorRate = 1 - statisticsData.getSuccessRateSys();
            }
            allCount = statisticsData.getCount();
            hasBeenInvokedRecently = true;
        }
        if (!hasBeenInvokedRecently){
            return true;
        }
        // The minimum count scales with the window: a threshold of 5 with a 10 second window needs
        // at least 50 calls before the error rate is judged.
        if (allCount < outlierConfig.getRequestThreshold() * outlierConfig.getTimeWindowInSeconds()) {
            return true;
        }

        if (errorRate >= outlierConfig.getErrorRateThreshold() || OutlierInstructionCenter.needEjection(endpoint, Integer.valueOf("25"))) {
            return false;
        }

        return true;
    }


    @Override
    public <T> BitList<Invoker<T>> route(BitList<Invoker<T>> invokers, RouterCache<T> cache, URL url, Invocation invocation) throws RpcException {

        // All filtering is skipped when outlier handling is degraded, disabled, or the isolation
        // time is not positive.
        if(DegradeCenter.degradeOutlier() || !isCircuitBreakerEnabled(outlierConfig)) {
            return invokers;
        }

        if (invokers == null || invokers.isEmpty()) {
            return invokers;
        }
        // The "available" pool comes from pool(); a missing or empty pool leaves the invokers
        // unchanged instead of routing to nothing.
        ConcurrentHashMap<String, BitList<Invoker<T>>> addrPool = cache.getAddrPool();
        BitList<Invoker<T>> target = addrPool.get("available");
        if(target != null && target.size() > 0) {
            // Keeps only invokers that are both in this call's list and in the cached pool.
            return target.intersect(invokers, invokers.getUnmodifiableList());
        }
        return invokers;
    }

    private boolean isCircuitBreakerEnabled(OutlierConfig outlierConfig){
        return  outlierConfig != null && outlierConfig.isOutlierEnabled() && outlierConfig.getIsolationTime() > 0;
    }

    @Override
    public String getName() {
        return "OutlierRouter";
    }

    @Override
    public int compareTo(StateRouter o) {
        return StateRouterOrder.STATE_ROUTER_OUTLIER.getNum();
    }

    @Override
    public <T> void notify(List<Invoker<T>> invokers) {

    }

    @Override
    public boolean shouldRePool() {
        return true;
    }


    @Override
    public <T> RouterCache<T> pool(List<Invoker<T>> invokers) {
        RouterCache<T> routerCache = new RouterCache<T>();

        // When outlier handling is disabled, or after an earlier failure, every invoker is put in
        // the available pool.
        if(!outlierConfig.isOutlierEnabled() || exeception) {
            routerCache.getAddrPool().put("available", new BitList(invokers));
            return  routerCache;
        }
        BitList<Invoker<T>> targetInvokers = null;
        // The cap is maxIsolationRate times the list size truncated, limited to size minus one.
        // Example: rate 0.3 with 3 invokers gives 0 (0.9 truncated), and the min-one flag lifts it
        // to 1; with a single invoker the flag also allows 1, so that invoker alone can be
        // isolated.
        int maxNumberFromConfig = Double.valueOf(outlierConfig.getMaxIsolationRate() * invokers.size()).intValue();
        int maxNumberFromList = invokers.size() - 1;
        int maxIsolationNumber = maxNumberFromConfig < maxNumberFromList ? maxNumberFromConfig : maxNumberFromList;
        if(isolationCountMinOne) {
            maxIsolationNumber = maxIsolationNumber < 1 ? 1 : maxIsolationNumber;
        }
        // Must run before the loop below, because it adds, extends or removes the isolation
        // entries that the loop reads.
        calculateInvokers(invokers);
        try {
            // Built from the invoker list and then filled through addIndex with every index not
            // marked unhealthy below.
            targetInvokers = new BitList<Invoker<T>>(invokers, true);
            int unHealth = 0;
            List<Integer> unHealthList = new ArrayList<Integer>();
            Iterator<String> isolationList = isolationContexts.keySet().iterator();
            while (isolationList.hasNext()) {
                String isolationEndpoint = isolationList.next();
                // Isolated endpoints that are no longer in the invoker list are skipped, and their
                // entries stay in the map.
                int index = getIndex(invokers, isolationEndpoint);
                if (index >= 0) {
                    boolean heal = healthy(isolationEndpoint);
                    if (!heal && unHealth < maxIsolationNumber) {
                        unHealth++;
                        unHealthList.add(index);
                    }
                }
            }
            for (int index = 0; index < invokers.size(); index++) {
                // Indices come from getIndex, which returns the first match, so a later invoker
                // sharing the same host:port is not marked and stays available.
                if (!unHealthList.contains(index)) {
                    targetInvokers.addIndex(index);
                }
            }
        } catch (Throwable throwable) {
            exeception = true;
            logger.error("apache dubbo outlier route meetException:{}", throwable);
        }

        routerCache.getAddrPool().put("available", targetInvokers);

        // Builds a one-line log of the service key, every address and the chosen addresses,
        // written at warn on each pool call.
        StringBuffer stringBuffer = new StringBuffer("service key: ");
        if(invokers.size() > 0){
            stringBuffer.append( invokers.get(0).getUrl().getServiceKey());
        }
        stringBuffer.append(" all : ");
        for (Invoker invoker: invokers) {
            stringBuffer.append(invoker.getUrl().getAddress() + " ");
        }
        stringBuffer.append("result: ");
        for (Invoker invoker: targetInvokers){
            stringBuffer.append(invoker.getUrl().getAddress() + " ");
        }
        logger.warn("[router-stack]" + stringBuffer.toString());

        return  routerCache;
    }

    /**
     * Matches on the URL's "host:port" and returns the first matching index, or -1 when the
     * endpoint is absent.
     */
    private <T> int getIndex(List<Invoker<T>> invokers, String isolationEndpoint){
        for(int index = 0; index < invokers.size(); index++){
            Invoker<T> invoker = invokers.get(index);
            String endpoint = invoker.getUrl().getHost() + ":" + invoker.getUrl().getPort();
            if(isolationEndpoint.equals(endpoint)){
                return index;
            }
        }
        return -1;
    }

    private <T> void calculateInvokers(List<Invoker<T>> invokers) {
        for (Invoker invoker : invokers) {
            calculateInvoker(invoker);
        }
    }

    /**
     * Updates one endpoint's isolation entry. Endpoints still inside their recover time and
     * endpoints without statistics are left alone; unlike healthy(), the time of the last call is
     * not checked.
     */
    private void calculateInvoker(Invoker invoker) {
        String endpoint = invoker.getUrl().getHost() + ":" + invoker.getUrl().getPort();
        String serviceKey = invoker.getUrl().getServiceKey();
        Map<String, StatisticsData> qualityMap = ServiceQuality.query(endpoint, "7");
        IsolationContext isolationContext = isolationContexts.get(endpoint);
        if (null != isolationContext && isolationContext.getRecoverTime() > System.currentTimeMillis()) {
            return;
        }

        if (null == qualityMap || qualityMap.isEmpty()) {
            return ;
        }

        long allCount = 0;
        double errorRate = 0;

        StatisticsData statisticsData = qualityMap.get("*");

        if(outlierConfig.isShouldCountBizError()){
            errorRate = 1 - statisticsData.getSuccessRate();
        } else {
            errorRate = 1 - statisticsData.getSuccessRateSys();
        }
        allCount = statisticsData.getCount();

        // For a passing endpoint, its entry is removed and a recover event uploaded only when its
        // isolation multiple is above one; an entry still at multiple one stays in the map.
        if (!(errorRate >= outlierConfig.getErrorRateThreshold()) && !OutlierInstructionCenter.needEjection(endpoint, Integer.valueOf("25"))) {
            if (isolationContext != null && isolationContext.getIsolationTimeMultiple() > 1) {
                logger.warn("[Dubbo Outlier] outlier recover, endpoint:{}, qualityMap:{}", endpoint, qualityMap);
                isolationContext.resetIsolationTimeMultiple();
                isolationContexts.remove(endpoint);
                MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent("DUBBO", "ACTIVE_TRACE_Outlier_Recover",
                        endpoint + " serviceKey:" + serviceKey + " isolationContext:" + isolationContext + " qualityMap:" + qualityMap.get("*"));
                MicroServiceEventUploadUtil.uploadEventAsync(event);
            }
            return;
        } else {
            // A failing endpoint is left alone until it has at least requestThreshold times
            // window-seconds calls.
            if (allCount < outlierConfig.getRequestThreshold() * outlierConfig.getTimeWindowInSeconds()) {
                return;
            }
        }

        // isolate this endpoint, or extend its isolation if it is already known
        if (isolationContext == null) {
            logger.warn("[Dubbo Outlier] first outlier endpoint:{},qualityMap:{}", endpoint, qualityMap);
            isolationContext = new IsolationContext();
            // First isolation: the recover time is now plus the isolation time the new context
            // derives from the config.
            long isolationTime = isolationContext.getIsolationTime(outlierConfig);
            isolationContext.setRecoverTime(System.currentTimeMillis() + isolationTime);
            isolationContexts.put(endpoint, isolationContext);
            MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent("DUBBO", "ACTIVE_TRACE_Outlier_Ejection",
                    endpoint + " serviceKey:" + serviceKey + " isolationContext:" + isolationContext + " qualityMap:" + qualityMap.get("*"));
            MicroServiceEventUploadUtil.uploadEventAsync(event);
        } else {
            // Repeat isolation: the multiple is raised before the isolation time is computed, and
            // the recover time is reset from now.
            isolationContext.addIsolationTimeMultiple();
            long isolationTime = isolationContext.getIsolationTime(outlierConfig);
            isolationContext.setRecoverTime(System.currentTimeMillis() + isolationTime);
            logger.warn("[Dubbo Outlier] continue outlier endpoint:{}, isolationTimeMultiple:{}, isolationTime:{},qualityMap:{}", endpoint, isolationContext.getIsolationTimeMultiple(), isolationTime, qualityMap);
            MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent("DUBBO", "ACTIVE_TRACE_Outlier_Ejection",
                    endpoint + " serviceKey:" + serviceKey + " isolationContext:" + isolationContext + " qualityMap:" + qualityMap.get("*"));
            MicroServiceEventUploadUtil.uploadEventAsync(event);
        }
    }
}
