/*
 * Dubbo state router that leaves unhealthy providers out, based on per-method call statistics from
 * ServiceQuality. pool rebuilds a RouterCache whose "available" BitList holds each healthy
 * invoker, plus unhealthy ones beyond a cap derived from the max isolation rate. route then
 * intersects incoming invokers with that set. Health is judged per endpoint. An isolation window
 * that is still running means unhealthy; otherwise a high recent error rate or an
 * OutlierInstructionCenter ejection starts or lengthens isolation, tracked in isolationContexts. A
 * Throwable during pooling sets a static flag after which every pool keeps all invokers.
 */
package com.navercorp.pinpoint.plugin.micro.service.outlier.dubbo.apache;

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
import com.navercorp.pinpoint.plugin.micro.service.dubbo.apache.router.RouterCache;
import com.navercorp.pinpoint.plugin.micro.service.dubbo.apache.router.StateRouter;
import com.navercorp.pinpoint.plugin.micro.service.dubbo.apache.router.StateRouterOrder;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcException;

public class OutlierTagStateRouter implements StateRouter {
    //不参与健康统计的方法
    public static Set<String> whiteList = new HashSet<String>();
    private OutlierConfig outlierConfig = OutlierConfig.newInstance("7");

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());

    /**
     * Keyed by "ip:port" only, so an isolation triggered under one service key applies to every
     * service on that endpoint. Entries are never removed here, only updated.
     */
    private ConcurrentHashMap<String, IsolationContext> isolationContexts = new ConcurrentHashMap<String, IsolationContext>();

    /**
     * Static and only ever set to true, so one failure in any instance turns off health filtering
     * in pool for all instances.
     */
    private static boolean exeception = false;

    /**
     * Read once per instance, defaulting to true; any value other than "true" (case-insensitive)
     * turns it off.
     */
    private boolean isolationCountMinOne = Boolean.valueOf(MicroServiceCommonUtil.getSystemParameter
            ("microservice.dubbo.outlier.isolationCount.min.one", "true"));

    public boolean isHealthy(Invoker invoker) {
        String endpoint = invoker.getUrl().getIp() + ":" + invoker.getUrl().getPort();
        final String serviceKey = invoker.getUrl().getServiceKey();
        Map<String, StatisticsData> qualityMap = ServiceQuality.query(endpoint,"7");
        return healthy(serviceKey, endpoint,qualityMap);

    }

    private boolean healthy(String serviceKey, String endpoint, Map<String, StatisticsData> qualityMap) {
        IsolationContext isolationContext = isolationContexts.get(endpoint);
        // A running isolation wins over fresh statistics: the endpoint stays unhealthy until
        // recoverTime, and the context is not touched.
        if (null != isolationContext && isolationContext.getRecoverTime() > System.currentTimeMillis()) {
            return false;
        } else if (null == qualityMap || qualityMap.isEmpty()) {
            return true;
        } else {
            long allCount = 0;
            double errorRate = 0;
            boolean hasBeenInvokedRecently = false;
            for (Map.Entry<String, StatisticsData> entry : qualityMap.entrySet()) {
                final String method = entry.getKey();
                if (whiteList.contains(method)) {
                    continue;
                }
                final StatisticsData statisticsData = entry.getValue();
                // Only methods last invoked inside the window count, but each one adds its whole
                // count. For example, with a 30 s window, lastInvokeTimeStamp must be later than
                // now minus 30000 ms.
                if (statisticsData.getLastInvokeTimeStamp() > System.currentTimeMillis() - outlierConfig.getTimeWindowInSeconds() * 1000) {
                    if (outlierConfig.isShouldCountBizError()) {
                        // Failures are weighted by call count. For example, method A with count
                        // 100 and rate 0.9 adds 10, and B with count 50 and rate 0.8 adds 10. That
                        // gives 20/150, about 0.133, after the division below.
                        errorRate += (1 - statisticsData.getSuccessRate()) * statisticsData.getCount();
                    } else {
                        errorRate += (1 - statisticsData.getSuccessRateSys()) * statisticsData.getCount();
                    }
                    allCount += statisticsData.getCount();
                    hasBeenInvokedRecently = true;
                }
            }
            if (!hasBeenInvokedRecently) {
                return true;
            }
            // Guards the division; with allCount 0 the rate stays at its summed value.
            if (allCount > 0) {
                errorRate = errorRate / allCount;
            }

            // The minimum sample is requestThreshold times the window in seconds; for example,
            // threshold 5 and a 30 s window need 150 calls.
            if (allCount < outlierConfig.getRequestThreshold() * outlierConfig.getTimeWindowInSeconds()) {
                //样本数量不足
                return true;
            } else if (errorRate >= outlierConfig.getErrorRateThreshold() || OutlierInstructionCenter.needEjection(endpoint, 25)) {//错误率超限或被指令要求隔离
                // First ejection: a new context gets recoverTime of now plus the isolation time
                // from the config, and an event carrying only the "*" entry of the quality map is
                // uploaded.
                if (isolationContext == null) {
                    logger.warn("[Dubbo Outlier] first outlier endpoint:{},qualityMap:{}", endpoint, qualityMap);
                    isolationContext = new IsolationContext();
                    isolationContext.setRecoverTime(System.currentTimeMillis() + isolationContext.getIsolationTime(outlierConfig));
                    isolationContexts.put(endpoint, isolationContext);
                    MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent
                            ("DUBBO", "ACTIVE_TRACE_Outlier_Ejection", endpoint + " serviceKey:" + serviceKey + " isolationContext:" + isolationContext + " qualityMap:" + qualityMap.get("*"));
                    MicroServiceEventUploadUtil.uploadEventAsync(event);
                } else {
                    // The multiple is raised before getIsolationTime is called, so the new recover
                    // time reflects the raised multiple.
                    isolationContext.addIsolationTimeMultiple();
                    final long isolationTime = isolationContext.getIsolationTime(outlierConfig);
                    isolationContext.setRecoverTime(System.currentTimeMillis() + isolationTime);
                    logger.warn("[Dubbo Outlier] continue outlier endpoint:{}, isolationTimeMultiple:{}, isolationTime:{},qualityMap:{}", new Object[]{endpoint, Integer.valueOf(isolationContext.getIsolationTimeMultiple()), Long.valueOf(isolationTime), qualityMap});
                    MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent
                            ("DUBBO", "ACTIVE_TRACE_Outlier_Ejection", endpoint + " serviceKey:" + serviceKey + " isolationContext:" + isolationContext + " qualityMap:" + qualityMap.get("*"));
                    MicroServiceEventUploadUtil.uploadEventAsync(event);
                }
                return false;
            } else {//正常状态
                // Only the multiple is reset and the context stays in the map, so the next
                // ejection of this endpoint takes the repeat branch above.
                if (isolationContext != null && isolationContext.getIsolationTimeMultiple() > 1) {//前期有隔离过
                    logger.warn("[Dubbo Outlier] outlier recover, endpoint:{}, qualityMap:{}", endpoint,qualityMap);
                    isolationContext.resetIsolationTimeMultiple();
                    MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent
                            ("DUBBO", "ACTIVE_TRACE_Outlier_Recover", endpoint + " serviceKey:" + serviceKey + " isolationContext:" + isolationContext + " qualityMap:" + qualityMap.get("*"));
                    MicroServiceEventUploadUtil.uploadEventAsync(event);
                }
                return true;
            }
        }
    }

    //对 invokers 的二级筛选 返回筛选完的invokers
    @Override
    public <T> BitList<Invoker<T>> route(BitList<Invoker<T>> invokers, RouterCache cache, URL url, Invocation invocation) throws RpcException {
        // Unlike pool, routing also requires an isolation time above 0.
        if(DegradeCenter.degradeOutlier()) {
            return invokers;
        }
        if (!isCircuitBreakerEnabled(outlierConfig) || invokers == null || invokers.isEmpty()) {
            return invokers;
        }

        ConcurrentHashMap<String, BitList<Invoker>> addrPool = cache.getAddrPool();

        // "available" is the key that pool writes.
        BitList target = addrPool.get("available");

        // A missing or empty set yields all invokers, so routing never narrows to nothing. This
        // covers the case where pool left out the only invoker.
        if (target == null || target.size()<=0) {
            return invokers;
        }

        // Keeps only invokers present both in the input and in the pooled healthy set.
        return target.intersect(invokers, invokers.getUnmodifiableList());

    }

    /**
     * 离群隔离已开启且隔离时间大于0
     */
     private boolean isCircuitBreakerEnabled(OutlierConfig outlierConfig) {
        return outlierConfig != null && outlierConfig.isOutlierEnabled() && outlierConfig.getIsolationTime() > 0;
    }

    @Override
    public String getName() {
        return "OutlierRouter";
    }

    /**
     * Nothing happens on notify; health is recalculated in pool.
     */
    @Override
    public <T> void notify(List<Invoker<T>> invokers) {
    }

    @Override
    public boolean shouldRePool() {
        return true;
    }

    /**
     * 按健康状况重新计算可用的 invokers
     */
    @Override
    public <T> RouterCache pool(List<Invoker<T>> invokers) {
        RouterCache routerCache = new RouterCache();
        if(outlierConfig.isOutlierEnabled() && !exeception) {
            // The cap is the smaller of the rate-based count and size minus one. For example, rate
            // 0.3 with 10 invokers gives min(3, 9) = 3. With 2 invokers it gives min(0, 1) = 0,
            // which the min-one flag raises to 1. With a single invoker the flag also gives 1, so
            // that invoker can be left out.
            int maxNumberFromConfig = Double.valueOf(outlierConfig.getMaxIsolationRate() * invokers.size()).intValue();
            int maxNumberFromList = invokers.size() - 1;
            int maxIsolationNumber = maxNumberFromConfig < maxNumberFromList ? maxNumberFromConfig : maxNumberFromList;//取剩余数量与最大隔离率的较小者
            if (isolationCountMinOne) {
                maxIsolationNumber = maxIsolationNumber < 1 ? 1 : maxIsolationNumber;//保证至少允许隔离一台
            }
            BitList<Invoker<T>> targetInvokers = null;
            try {
                // Kept invokers are marked by their index in the original list through addIndex.
                targetInvokers = new BitList<Invoker<T>>(invokers, true);
                int unHealth = 0;
                for (int index = 0; index < invokers.size(); index++) {
                    Invoker<T> invoker = invokers.get(index);
                    if (!isHealthy(invoker)) {
                        // The first maxIsolationNumber unhealthy invokers, in list order, are left
                        // out and later unhealthy ones are kept. isHealthy still runs for every
                        // invoker, updating isolation state.
                        if (unHealth < maxIsolationNumber) {
                            unHealth++;
                            continue;
                        }
                    }
                    targetInvokers.addIndex(index);
                }
            } catch (Throwable throwable) {
                exeception = true;
                logger.error("apache dubbo outlier route meetException:{}", throwable);
                // On failure every invoker becomes available, and the static flag makes later
                // pools take the else branch.
                targetInvokers = new BitList<Invoker<T>>(invokers);
            }

            routerCache.getAddrPool().put("available", targetInvokers);
            // Logs the service key of the first invoker, all addresses and the kept addresses, at
            // warn level on every pool.
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("service key: ");
            if (invokers.size() > 0) {
                stringBuffer.append(invokers.get(0).getUrl().getServiceKey());
            }
            stringBuffer.append(" all : ");
            for (Invoker invoker : invokers) {
                stringBuffer.append(invoker.getUrl().getAddress() + " ");
            }
            stringBuffer.append("result: ");
            for (Iterator iterator = targetInvokers.iterator(); iterator.hasNext();) {
                Invoker invoker = (Invoker) iterator.next();
                stringBuffer.append(invoker.getUrl().getAddress() + " ");
            }
            logger.warn("[router-stack]" + stringBuffer.toString());
        }else{
            // With outliers disabled or after a failure, every invoker is available.
            routerCache.getAddrPool().put("available", new BitList<Invoker<T>>(invokers));
        }
        return routerCache;
    }

    /**
     * 返回离群状态路由的排序级别
     */
    @Override
    public int compareTo(StateRouter o) {
        // The same order number is returned whatever o is.
        return StateRouterOrder.STATE_ROUTER_OUTLIER.getNum();
    }
}
