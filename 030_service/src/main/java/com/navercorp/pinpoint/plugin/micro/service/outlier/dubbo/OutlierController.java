/*
 * Filters a Dubbo consumer's invoker list by dropping provider endpoints whose recent error rate
 * crossed the configured threshold, for both the com.alibaba and the org.apache Dubbo APIs. Each
 * route call scores up to five endpoints through checkQos and dealQosRes. A newly failing endpoint
 * becomes a candidate and triggers two things: refresh, which moves candidates into the isolated
 * set up to a cap derived from targetURLs, and recover, which on a 10-second timer releases
 * endpoints whose recover time has passed. Caller threads and the two static background executors
 * share the candidate, isolated and per-endpoint context maps, and one-permit semaphores keep at
 * most one pending refresh and one pending recover task per controller. Ejection and recovery
 * events are uploaded asynchronously.
 */
package com.navercorp.pinpoint.plugin.micro.service.outlier.dubbo;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.springframework.util.StringUtils;

public class OutlierController {
    /**
     * Passed to ServiceQuality.query and, parsed as an integer, to
     * OutlierInstructionCenter.needEjection; a non-numeric value makes that parse throw, which
     * checkQos catches and turns into UNDETERMINED.
     */
    private volatile String rpcType;

    /**
     * Caps how many invokers, taken from the head of the list, each route call scores; with 8
     * invokers only indices 0 to 4 are checked.
     */
    private static final int retryTimes = 5;

    //恢复隔离节点后置为true，下一次检查不触发熔断
    private volatile boolean reset = false;

    //默认兼容之前的逻辑  用于设置是否允许最少有一个节点被隔离
    private boolean isolationCountMinOne = Boolean.valueOf(MicroServiceCommonUtil.getSystemParameter(
        "microservice.dubbo.outlier.isolationCount.min.one", "true"));

    /**
     * Taken from the service key of the first URL that route sees and then kept; it labels the
     * alibaba ejection event and every recover event.
     */
    private String serviceName = null;

    /**
     * Method names, matched against the keys of the ServiceQuality map, whose statistics checkQos
     * leaves out of the error rate; static, so every controller shares it.
     */
    public static Set<String> whiteList = new HashSet<String>();

    /**
     * Pending ejection report: checkQos builds it on the first ERROR while none is pending,
     * markPendingEjection adds isolation details, and route uploads and clears it once
     * outlierEjection is set.
     */
    private volatile OutlierEvent outlierEvent = null;

    /**
     * Set when the pending event has been tied to a newly failing or newly isolated endpoint;
     * route uploads only when both this flag and outlierEvent are set.
     */
    private volatile boolean outlierEjection = false;

    /**
     * Endpoints in ip:port form that failed a check and wait for an isolation slot, used as a
     * concurrent set; an isolated endpoint stays here too until recover removes it.
     */
    private ConcurrentMap<String, Object> candidateURLs
        = new ConcurrentHashMap<String, Object>();

    /**
     * Endpoints currently dropped from routing; entries arrive only through refresh, which takes
     * them from candidateURLs, and leave through recover or through refresh when the cap shrinks.
     */
    private ConcurrentMap<String, Object> isolatedURLs
        = new ConcurrentHashMap<String, Object>();

    /**
     * Shared dummy value that lets the maps act as sets; putIfAbsent returning null tells the
     * caller it was the one that added the key.
     */
    private static final Object PRESENT_FLAG = new Object();

    /**
     * One permit, so at most one refresh task is queued per controller; the task hands the permit
     * back as its first step, so a new refresh can be queued while it runs.
     */
    private Semaphore refreshPermit = new Semaphore(1);

    /**
     * One permit, so at most one recover pass is pending per controller; the pass releases it
     * first, so it can schedule its own successor.
     */
    private Semaphore recoverPermit = new Semaphore(1);

    /**
     * Per-endpoint isolation history (time multiple and recover time), kept across isolations so
     * an endpoint that fails again gets a longer isolation; removed only when recover finds the
     * endpoint missing from targetURLs.
     */
    private ConcurrentMap<String, IsolationContext> isolationContexts = new ConcurrentHashMap<String, IsolationContext>();

    /**
     * Results of checkQos: OK clears an endpoint's back-off, ERROR makes it a candidate, and
     * UNDETERMINED changes nothing.
     */
    private static final int QOS_STATE_OK = 0;
    private static final int QOS_STATE_ERROR = 1;
    private static final int QOS_STATE_UNDETERMINED = 2;

    /**
     * Read on every decision; isCircuitBreakerEnabled treats a null config, a disabled config or a
     * non-positive isolation time as off, and route then returns the invokers unchanged.
     */
    private volatile OutlierConfig outlierConfig = OutlierConfig.newInstance("7");
    /**
     * Upstream endpoints as ip:port strings; their count drives maxIsolateCount, and recover
     * treats an isolated endpoint not in this list as gone. setTargetURLs replaces the whole
     * reference.
     */
    protected volatile List<String> targetURLs = new ArrayList<String>();

    /**
     * Static, so one daemon thread runs the refresh tasks of all controllers, and it does not keep
     * the JVM alive.
     */
    private static final ScheduledExecutorService REFRESH_EXECUTOR = Executors
            .newScheduledThreadPool(1, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r);
                    thread.setDaemon(true);
                    thread.setName("dubbo.outlier.refresh-" + thread.getId());
                    return thread;
                }
            });

    /**
     * Same pattern for recover passes, which are scheduled with a 10-second delay.
     */
    private static final ScheduledExecutorService RECOVER_EXECUTOR = Executors
            .newScheduledThreadPool(1, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r);
                    thread.setDaemon(true);
                    thread.setName("dubbo.outlier.recover-" + thread.getId());
                    return thread;
                }
            });

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());

    public void setRpcType(String rpcType) {
        this.rpcType = rpcType;
    }

    public void setTargetURLs(List<String> targetURLs) {
        this.targetURLs = targetURLs;
    }

    /**
     * Returns a copy of invokers minus isolated endpoints, or the original list when outlier
     * handling is off. Refresh runs asynchronously, so an endpoint flagged during this call may
     * still be routed by it and is dropped on a later call once it is in isolatedURLs.
     */
    public <T> List<Invoker<T>> route(List<Invoker<T>> invokers, URL url, Invocation invocation){
            List<Invoker<T>> targetInvokers = new ArrayList<Invoker<T>>(invokers);


            if (isCircuitBreakerEnabled(outlierConfig)) {
                if(serviceName == null){
                    serviceName = url.getServiceKey();
                }
                // Counted before filtering, so the event can report the isolated count as total
                // minus remaining; for example, 6 invokers with 2 removed reports 2.
                int upstreamAllServerCount=invokers.size();
                for (int i = 0; i < retryTimes && i < invokers.size(); i++) {
                    Invoker<T> invoker = invokers.get(i);
                    String endPoint = invoker.getUrl().getIp() + ":" + invoker.getUrl().getPort();
                    int qosState = checkQos(endPoint);
                    logger.debug("[DUBBO OUTLIER] " + "checkQos qosState " + qosState);
                    // Only a first-time failure triggers refresh and recover; repeated ERRORs for
                    // an endpoint that is already a candidate return false and schedule nothing.
                    if (dealQosRes(qosState, endPoint)) {
                        // 有新的候选节点时触发刷新和恢复
                        refresh();
                        recover();
                    }
                }

                //need to recheck,cause refresh may add candidateURL to isolatedURLs
                if(isCircuitBreakerEnabled(outlierConfig)) {
                    //remove isolatedURLs endpoint from invokers
                    logger.debug("[DUBBO OUTLIER] " + "isolatedURLs:{}", isolatedURLs);
                    for(String isolatedAddress:isolatedURLs.keySet()){
                        for(Invoker invoker : invokers){
                            // Matching is by ip:port only, so every invoker on an isolated address
                            // is dropped, whatever its other URL parameters.
                            if(isolatedAddress.equals(invoker.getUrl().getIp() + ":" + invoker.getUrl().getPort())){
                                targetInvokers.remove(invoker);
                                logger.debug("[DUBBO OUTLIER] " + "targetInvokers remove:{}", isolatedAddress);
                            }
                        }
                    }
                }

                // Read once into a local because markPendingEjection on the refresh thread also
                // writes these fields; clearing both afterwards means each pending event is
                // uploaded once.
                OutlierEvent ejectionEvent = outlierEvent;
                if (ejectionEvent != null && outlierEjection) {
                    ejectionEvent.setServiceName(serviceName);
                    ejectionEvent.setUpstreamAllServerCount(upstreamAllServerCount);
                    ejectionEvent.setIsolationServerCount(upstreamAllServerCount-targetInvokers.size());
                    MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent("DUBBO",
                            "ACTIVE_TRACE_Outlier_Ejection", ejectionEvent.toString());
                    MicroServiceEventUploadUtil.uploadEventAsync(event);
                    outlierEvent = null;
                    outlierEjection = false;
                }

                logger.debug("[DUBBO OUTLIER] " + "route pass invokers :{}", targetInvokers);
                return targetInvokers;
            }
            return invokers;
    }

    /**
     * Same flow for the org.apache Dubbo API, with two differences: the event is uploaded only
     * when at least one invoker was removed, and it also carries the upstream app id, the consumer
     * host and the request threshold.
     */
    public <T> List<org.apache.dubbo.rpc.Invoker<T>> route(List<org.apache.dubbo.rpc.Invoker<T>> invokers, org.apache.dubbo.common.URL url, org.apache.dubbo.rpc.Invocation invocation){
        List<org.apache.dubbo.rpc.Invoker<T>> targetInvokers = new ArrayList<org.apache.dubbo.rpc.Invoker<T>>(invokers);


        if (isCircuitBreakerEnabled(outlierConfig)) {
            if(serviceName == null){
                serviceName = url.getServiceKey();
            }
            int upstreamAllServerCount=invokers.size();
            for (int i = 0; i < retryTimes && i < invokers.size(); i++) {
                org.apache.dubbo.rpc.Invoker<T> invoker = invokers.get(i);
                String endPoint = invoker.getUrl().getIp() + ":" + invoker.getUrl().getPort();
                int qosState = checkQos(endPoint);
                logger.debug("[DUBBO OUTLIER] " + "checkQosByDubboAggregationMetrics qosState " + qosState);
                if (dealQosRes(qosState, endPoint)) {
                    // 有新的候选节点时触发刷新和恢复
                    refresh();
                    recover();
                }
            }

            //need to recheck,cause refresh may add candidateURL to isolatedURLs
            String upstreamAppId = null;
            if(isCircuitBreakerEnabled(outlierConfig)) {
                //remove isolatedURLs endpoint from invokers
                logger.debug("[DUBBO_OUTLIER] " + "isolatedURLs:{}", isolatedURLs);
                for(String isolatedAddress:isolatedURLs.keySet()){
                    for(org.apache.dubbo.rpc.Invoker invoker : invokers){
                        if(isolatedAddress.equals(invoker.getUrl().getIp() + ":" + invoker.getUrl().getPort())){
                            targetInvokers.remove(invoker);
                            // The app id comes from the first removed invoker whose URL has a
                            // non-empty value for this parameter; later matches are ignored.
                            if(upstreamAppId == null && invoker.getUrl().hasParameter("__micro.service.app.id__")){
                                String appId = invoker.getUrl().getParameter("__micro.service.app.id__");
                                if(!StringUtils.isEmpty(appId)){
                                    upstreamAppId = appId;
                                }
                            }
                            logger.debug("[DUBBO OUTLIER] " + "targetInvokers remove:{}", isolatedAddress);
                        }
                    }
                }
            }
            OutlierEvent ejectionEvent = outlierEvent;
            // When nothing was removed, for example because refresh has not run yet, the pending
            // event and the flag stay set for a later call.
            if (ejectionEvent != null && outlierEjection && upstreamAllServerCount-targetInvokers.size()>0) {
                ejectionEvent.setUpStreamAppId(upstreamAppId);
                // Uses this URL's service key rather than the cached serviceName.
                ejectionEvent.setServiceName(url.getServiceKey());
                ejectionEvent.setUpstreamAllServerCount(upstreamAllServerCount);
                ejectionEvent.setIsolationServerCount(upstreamAllServerCount-targetInvokers.size());
                ejectionEvent.setConsumerEndpoint(NetworkUtils.getHostIp());
                ejectionEvent.setRequestThreshold(outlierConfig.getRequestThreshold());
                MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent("DUBBO", "ACTIVE_TRACE_Outlier_Ejection", ejectionEvent.toString());
                MicroServiceEventUploadUtil.uploadEventAsync(event);
                outlierEvent = null;
                outlierEjection = false;
            }
            return targetInvokers;
        }
        logger.debug("[DUBBO OUTLIER] " + "route pass invokers :{}", targetInvokers);
        return invokers;
    }

    /**
     * Applies one checkQos result and returns true only when the endpoint was newly added as a
     * candidate; OK and UNDETERMINED leave the candidate and isolated sets untouched.
     */
    private boolean dealQosRes(final int qosState, String endPoint) {
        boolean hasNewCandidate = false;
        if (QOS_STATE_OK == qosState) {
            IsolationContext isolationContext = tryGetIsolationContext(endPoint);
            if (isolationContext != null) {
                // A healthy check clears the back-off only for an endpoint that already has a
                // context; endpoints never flagged get none created.
                isolationContext.resetIsolationTimeMultiple();
                logger.warn("[DUBBO OUTLIER] " + "QOS_STATE_OK endPoint" + endPoint + "resetIsolationTimeMultiple qosState:" + qosState);
            }
        } else if (QOS_STATE_ERROR == qosState) {
            // not necessary to handle the case that endpoint in candidateURLs or isolatedURLs
            if (candidateURLs.putIfAbsent(endPoint, PRESENT_FLAG) == null) {
                hasNewCandidate = true;
                IsolationContext isolationContext = getIsolationContext(endPoint);

                // The deadline is fixed here, at first failure, from the current multiple:
                // multiple 2 and isolation time 30000 give now + 60000, and recover uses the same
                // deadline to end the isolation.
                isolationContext.setRecoverTime(System.currentTimeMillis() +
                        calculateIsolationTime(isolationContext));
                markPendingEjection(isolationContext);
                logger.debug("[DUBBO OUTLIER] " + "endPoint" + endPoint + "into candidateURLs qosState:" + qosState
                            + "RecoverTime :" + isolationContext.getRecoverTime());
            }

            //输出已隔离数量与隔离上限
            int maxIsolateCount = maxIsolateCount();
            int isolatedCount = isolatedURLs.size();
            logger.debug("[DUBBO OUTLIER] " + "isolatedCount" + isolatedCount + " maxIsolateCount:" + maxIsolateCount);
        }
        return hasNewCandidate;
    }

    /**
     * Puts the isolation of the context on the pending ejection event, if one is waiting, and
     * marks it for upload. The field is read once, as route clears it from other threads.
     */
    private void markPendingEjection(IsolationContext isolationContext) {
        OutlierEvent pendingEvent = outlierEvent;
        if (pendingEvent != null) {
            pendingEvent.setIsolationTimeMultiple(isolationContext.getIsolationTimeMultiple());
            pendingEvent.setIsolationTime(isolationContext.getIsolationTime(outlierConfig));
            pendingEvent.setRecoverTime(isolationContext.getRecoverTime());
            outlierEjection = true;
        }
    }

    /**
     * Schedules one recovery pass 10 seconds out if none is pending; each pass schedules the next
     * while any endpoint is isolated or a candidate, so the chain runs until both sets are empty.
     */
    private void recover() {
        if (recoverPermit.tryAcquire()) {
            RECOVER_EXECUTOR.schedule(new Runnable() {
                @Override
                public void run() {
                    // Released before the work, so the recover calls inside this pass can queue
                    // the next pass.
                    recoverPermit.release();
                    // While outliers are degraded a pass releases nobody. It only keeps its turn,
                    // so recovery goes on once the degrade switch is off.
                    if (DegradeCenter.degradeOutlier()) {
                        if (!isolatedURLs.isEmpty() || !candidateURLs.isEmpty()) {
                            recover();
                        }
                        return;
                    }
                    try {
                        boolean needRefresh = false;
                        long now = System.currentTimeMillis();

                        // Iterates a snapshot so that concurrent changes by route or refresh do
                        // not disturb the loop.
                        String[] isolatedArray = isolatedURLs.keySet().toArray(new String[0]);
                        for (String isolated : isolatedArray) {
                            boolean contains = false;
                            for(String target : targetURLs) {
                                if (target.equals(isolated)) {
                                    contains = true;
                                }
                            }
                            if(contains) {
                                IsolationContext isolationContext = getIsolationContext(isolated);
                                // An isolated endpoint still listed upstream is released only
                                // after its recover time; a deadline already past releases it, and
                                // a future one keeps it for a later pass.
                                if (isolationContext.getRecoverTime() < now) {
                                    needRefresh = true;
                                    candidateURLs.remove(isolated);
                                    isolatedURLs.remove(isolated);
                                    // The flag is shared by all endpoints, so the skipped check is
                                    // whichever checkQos call comes next, for any endpoint.
                                    reset = true;

                                    //计算上报的isolationTimeMultiple，此时的isolationTimeMultiple已经++了，减1则为实际隔离时的倍数
                                    long isolationTimeMultiple =
                                        isolationContext.getIsolationTimeMultiple() - 1 <= outlierConfig.getMaxIsolationTimeMultiple()
                                                ? isolationContext.getIsolationTimeMultiple() - 1 :
                                                outlierConfig.getMaxIsolationTimeMultiple();
                                    // Worked example of the rule above: multiple 3 after two
                                    // isolations with max 4 reports 2, and with max 1 it reports
                                    // 1.
                                    OutlierRecoverEvent recoverEvent = new OutlierRecoverEvent(
                                            serviceName,
                                            NetworkUtils.getHostIp(),
                                            isolated,
                                            isolationTimeMultiple,
                                            isolationContext.getRecoverTime(),
                                            outlierConfig.getIsolationTime(),
                                            MicroServiceCommonUtil.getRegion());

                                    MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent("DUBBO", "ACTIVE_TRACE_Outlier_Recover", recoverEvent.toString());
                                    MicroServiceEventUploadUtil.uploadEventAsync(event);

                                    logger.warn("[DUBBO OUTLIER][" + isolated + "] remove from isolation list due to timeout" +
                                        "IsolationTimeMultiple:" + isolationContext.getIsolationTimeMultiple() + "islationTime: " + isolationContexts.get(isolated).getIsolationTime(outlierConfig));
                                }
                            }else{
                                // An isolated endpoint missing from targetURLs is dropped from all
                                // three maps, so if it reappears it starts with a fresh context;
                                // needRefresh lets refresh give its slot to a waiting candidate.
                                needRefresh = true;
                                logger.warn("[DUBBO OUTLIER][" + isolated + "] remove phantom server from isolation list"
                                    + "IsolationTimeMultiple:" + isolationContexts.get(isolated).getIsolationTimeMultiple() + "islationTime: " + isolationContexts.get(isolated).getIsolationTime(outlierConfig));
                                candidateURLs.remove(isolated);
                                isolatedURLs.remove(isolated);
                                isolationContexts.remove(isolated);
                            }
                        }

                        String[] candidates = candidateURLs.keySet().toArray(new String[0]);
                        for (String candidate : candidates) {
                            // A candidate that never got a slot is dropped once its recover time
                            // passes, so an old failure does not wait for a slot indefinitely.
                            IsolationContext isolationContext = getIsolationContext(candidate);
                            if (isolationContext.getRecoverTime() < now) {
                                candidateURLs.remove(candidate);
                                logger.debug("[DUBBO OUTLIER][" + candidate + "] remove from candidate list due to timeout" +
                                    "IsolationTimeMultiple:" + isolationContext.getIsolationTimeMultiple() + "islationTime: " + isolationContext.getIsolationTime(outlierConfig));
                            }
                        }

                        // Slots are freed above first, then refresh fills them from the remaining
                        // candidates.
                        if (needRefresh)
                            refresh();

                        if (!isolatedURLs.isEmpty() || !candidateURLs.isEmpty()) {
                            recover();
                        }

                    } catch (Throwable throwable) {
                        // Even on an exception, both cycles are restarted, so the recovery chain
                        // does not stop.
                        refresh();
                        recover();
                    }
                }
            }, 10, TimeUnit.SECONDS);
        }
    }

    /**
     * Queues one asynchronous pass that moves candidates into isolatedURLs while the cap from
     * maxIsolateCount allows, or releases isolated endpoints when the cap has dropped below the
     * isolated count. It does nothing while outliers are degraded.
     */
    private void refresh() {
        if (refreshPermit.tryAcquire()) {
            if(DegradeCenter.degradeOutlier()){
                // No task will run to release the permit, so it is handed back here.
                refreshPermit.release();
                return;
            }

            REFRESH_EXECUTOR.submit(new Runnable() {
                @Override
                public void run() {
                    refreshPermit.release();

                    if (!isCircuitBreakerEnabled(outlierConfig)) {
                        return;
                    }

                    // For example, a cap of 2 with 1 endpoint already isolated leaves 1 slot, so
                    // only the first new candidate in snapshot order is isolated.
                    int maxIsolateCount = maxIsolateCount();
                    int isolateCellLeft = maxIsolateCount - isolatedURLs.size();
                    logger.debug("[DUBBO OUTLIER] refresh " + "isolateCellLeft:" + isolateCellLeft);

                    if (isolateCellLeft > 0) {
                        String[] candidates = candidateURLs.keySet().toArray(new String[0]);
                        for (String candidate : candidates) {
                            // Candidates that are already isolated are skipped and use no slot.
                            if (isolatedURLs.putIfAbsent(candidate, PRESENT_FLAG) == null) {
                                IsolationContext isolationContext = getIsolationContext(candidate);
                                // Called before the multiple is raised, so the event reports the
                                // multiple that set this recover time; the raised value lengthens
                                // the isolation after the next failure.
                                markPendingEjection(isolationContext);

                                logger.warn("[DUBBO OUTLIER] " + candidate + "put into isolation list" +
                                    "IsolationTimeMultiple:" + isolationContext.getIsolationTimeMultiple() + "islationTime: " + isolationContext.getIsolationTime(outlierConfig));
                                isolationContext.addIsolationTimeMultiple();
                                if (--isolateCellLeft <= 0) {
                                    break;
                                }
                            }
                        }
                    }else if(isolateCellLeft < 0){
                        //上游实例数量减少 需要将部分隔离实例移除
                        int recoverCount = Math.abs(isolateCellLeft);
                        // Endpoints are released in snapshot order, not by recover time; for
                        // example, a cap of 1 with 3 isolated releases 2. Their contexts and
                        // candidate entries stay until recover expires them.
                        String[] isolatedArray = isolatedURLs.keySet().toArray(new String[0]);
                        for(int i=0;i<recoverCount && i<isolatedArray.length;i++) {
                            isolatedURLs.remove(isolatedArray[i]);
                            OutlierRecoverEvent recoverEvent = new OutlierRecoverEvent(
                                    serviceName,
                                    NetworkUtils.getHostIp(),
                                    isolatedArray[i],
                                    getIsolationContext(isolatedArray[i]).getIsolationTimeMultiple() - 1,
                                    getIsolationContext(isolatedArray[i]).getRecoverTime(),
                                    outlierConfig.getIsolationTime(),
                                    MicroServiceCommonUtil.getRegion());

                            MicroServiceEventUploadUtil.MicroServiceEvent event = new MicroServiceEventUploadUtil.MicroServiceEvent("DUBBO", "ACTIVE_TRACE_Outlier_Recover", recoverEvent.toString());
                            MicroServiceEventUploadUtil.uploadEventAsync(event);

                            logger.warn("[DUBBO OUTLIER] " + isolatedArray[i] + "remove from isolation list");
                        }
                    }
                }
            });
        }
    }

    /**
     * Back-off length is the multiple times isolationTime, capped at the max multiple, and one
     * isolationTime when the product is not positive. With isolationTime 30000 and max 4, multiple
     * 2 gives 60000, multiple 6 gives 120000 and multiple 0 gives 30000.
     */
    private long calculateIsolationTime(IsolationContext isolationContext) {
        long isolationTime;
        if (isolationContext.getIsolationTimeMultiple() <= outlierConfig.getMaxIsolationTimeMultiple()) {
            isolationTime = isolationContext.getIsolationTimeMultiple() * outlierConfig.getIsolationTime();
        } else {
            isolationTime = outlierConfig.getMaxIsolationTimeMultiple() * outlierConfig.getIsolationTime();
        }

        if(isolationTime <= 0){
            isolationTime = outlierConfig.getIsolationTime();
        }

        logger.debug("[DUBBO OUTLIER] " + "isolationTimeMultiple" + outlierConfig.getMaxIsolationTimeMultiple()
                + " isolationTime:{}", isolationTime);
        return isolationTime;
    }

    /**
     * Isolation cap from the upstream list: 0 when the list is null or has at most one entry, else
     * size times max isolation rate rounded down, raised to 1 when isolationCountMinOne is set.
     * For example, 10 targets at 0.25 give 2, and 3 targets at 0.2 give 0, or 1 with the flag.
     */
    private int maxIsolateCount() {
        if (this.targetURLs == null) {
            return 0;
        }

        // 上游集群节点不大于1 不触发隔离
        if (this.targetURLs.size() <= 1) {
            return 0;
        }

        int isolationCount = (int) (this.targetURLs.size() * outlierConfig.getMaxIsolationRate());
        if(isolationCountMinOne) {
            isolationCount = isolationCount == 0 ? 1 : isolationCount;
        }
        return isolationCount;
    }

    /**
     * Returns the endpoint's context, creating it if absent; when two threads race, putIfAbsent
     * makes both use the instance that was stored first.
     */
    private IsolationContext getIsolationContext(String endPoint) {
        IsolationContext isolationContext = isolationContexts.get(endPoint);
        if (isolationContext == null) {
            isolationContext = new IsolationContext();
            IsolationContext old = isolationContexts.putIfAbsent(endPoint, isolationContext);
            if (old != null) {
                isolationContext = old;
            }
        }
        return isolationContext;
    }

    /**
     * Lookup only: returns null for an endpoint with no context and creates nothing.
     */
    public IsolationContext tryGetIsolationContext(String endPoint){
        return isolationContexts.get(endPoint);
    }

    /**
     * Scores one endpoint from per-method statistics. Only methods last invoked within the time
     * window and not in whiteList count, and no data or too few calls gives UNDETERMINED. For
     * example, threshold 2 with a 10-second window needs more than 20 calls; 30 calls with 18
     * errors give success 0.4, which at error threshold 0.5 yields ERROR.
     */
    private int checkQos(String endPoint) {

        if (reset) {
            reset = false;
            return QOS_STATE_UNDETERMINED; // First check after a recovery will not isolate.
        }

        try {
            Map<String, StatisticsData> qualityMap = ServiceQuality.query(endPoint, rpcType);

            if (qualityMap == null || qualityMap.isEmpty()) {
                return QOS_STATE_UNDETERMINED;
            }

            long allCount = 0;
            long allBizError = 0;
            long allSystemError = 0;
            boolean hasBeenInvoked = false;

            for (Map.Entry<String, StatisticsData> entry : qualityMap.entrySet()) {
                String method = entry.getKey();
                if (whiteList.contains(method)) {
                    continue; // skip if method in whitelist
                }
                StatisticsData statisticsData = entry.getValue();
                // A method's whole counts are added when its last call falls inside the window;
                // they are not split by time.
                if (statisticsData.getLastInvokeTimeStamp()
                        >= (System.currentTimeMillis() - outlierConfig.getTimeWindowInSeconds() * 1000)) {
                    allCount += statisticsData.getCount();
                    allSystemError += statisticsData.getError();
                    allBizError += statisticsData.getBizErr();
                    hasBeenInvoked = true;
                }
            }

            if (!hasBeenInvoked) {
                logger.debug("[DUBBO OUTLIER] " + "not hasBeenInvoke:" + endPoint);
                return QOS_STATE_UNDETERMINED;
            }

            double success_rate;
            // For example, 100 calls with 5 system and 10 biz errors give 0.85 when biz errors
            // count and 0.95 when they do not.
            if (outlierConfig.isShouldCountBizError()) {
                success_rate = 1.0 - (1.0 * (allBizError + allSystemError) / allCount);
            } else {
                success_rate = 1.0 - (1.0 * allSystemError / allCount);
            }
            logger.debug("[DUBBO OUTLIER] " + "checkQos allCount:" + allCount + " success_rate:" + success_rate);

            if (allCount <= (outlierConfig.getRequestThreshold() * outlierConfig.getTimeWindowInSeconds())) {
                logger.debug("[DUBBO OUTLIER] " + "qps less than threshold " + endPoint);
                return QOS_STATE_UNDETERMINED;
            }

            IsolationContext isolationContext = isolationContexts.get(endPoint);

            // An endpoint within the error threshold is still flagged when
            // OutlierInstructionCenter asks for its ejection; rpcType is parsed only on this path.
            if (!(success_rate <= (1.0 - outlierConfig.getErrorRateThreshold()))
                && !OutlierInstructionCenter.needEjection(endPoint, Integer.valueOf(rpcType))) {
                return QOS_STATE_OK;
            }

            // Only the first ERROR while no event is pending fills it; later failures before route
            // uploads it leave its endpoint and rate unchanged.
            if (outlierEvent == null) {
                // Dividing the call count by the window length gives the per-second rate that the
                // event reports.
                outlierEvent = new OutlierEvent(allCount / (outlierConfig.getTimeWindowInSeconds()),
                    1.0 - success_rate, outlierConfig.getErrorRateThreshold(), NetworkUtils.getHostIp(),
                    endPoint, outlierConfig.getMaxIsolationRate());
                outlierEvent.setRegionId(MicroServiceCommonUtil.getRegion());
            }

            return QOS_STATE_ERROR;

        } catch (Throwable throwable) {
            logger.debug("[DUBBO OUTLIER] " + "checkQos QOS_STATE_UNDETERMINED caused:{}",
                    throwable.getMessage(), throwable);
            return QOS_STATE_UNDETERMINED;
        }
    }

    /**
     * Outlier handling is on only with a non-null config that is enabled and has a positive
     * isolation time.
     */
    private boolean isCircuitBreakerEnabled(OutlierConfig outlierConfig) {
        return outlierConfig != null &&
            outlierConfig.isOutlierEnabled() &&
            outlierConfig.getIsolationTime() > 0;
    }
}
