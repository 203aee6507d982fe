/*
 * Intercepts a reactive Spring Cloud load-balancer call whose first argument is the candidate
 * ServiceInstance list. Before the call it collects application ids from instance metadata and may
 * report consumer metadata. After the call, getMatchedServerInstances narrows the list using
 * gray-routing results and tags read from the current trace's baggage. warmupRule then picks one
 * instance, uniformly or weighted by warm-up progress, and the choice is written into the
 * DefaultResponse result's serviceInstance field by reflection. startTimeCache is shared by every
 * call on every thread and records when this interceptor first saw a recently started instance.
 */
package com.navercorp.pinpoint.plugin.micro.service.gray.sc;

import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.ClassLoadUtils;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceCommonUtil;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryConstants;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryMatchResult;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryUtil;
import com.navercorp.pinpoint.bootstrap.microservice.canary.EnvInfo;
import com.navercorp.pinpoint.bootstrap.microservice.canary.EnvUtils;
import com.navercorp.pinpoint.bootstrap.microservice.canary.Tag;
import com.navercorp.pinpoint.bootstrap.microservice.common.CommonConstants;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.sc.SpringCloudGracefulShutdown;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.util.StringUtils;
import com.navercorp.pinpoint.plugin.micro.service.common.MseCommonConstants;
import com.navercorp.pinpoint.plugin.micro.service.metadata.MicroServiceMetadataReporter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.cloud.client.ServiceInstance;
import org.springframework.util.CollectionUtils;

/**
 * 从入参 serviceInstances 中筛选符合灰度条件的实例，并据此改写返回结果中的 serviceInstance。
 */
public class SpringCloudGrayReactiveServerListInterceptor implements AroundInterceptor {
    /**
     * Used only by getAndReportAppid, which may report once per instance with an app id on every
     * intercepted call.
     */
    private MicroServiceMetadataReporter microServiceMetadataReporter = new MicroServiceMetadataReporter();
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());
    /**
     * Static, so all interceptor instances share it; it supplies only the default index in
     * after(), while warmupRule creates its own Random for weighted or uniform picks.
     */
    private static final Random random = new Random();
    private TraceContext traceContext;
    /**
     * Keys are host:port:start-timestamp-from-metadata and values are millisecond strings; a
     * ConcurrentHashMap because after() may run on many threads at once, and the shown code only
     * ever adds entries.
     */
    private Map<String, String> startTimeCache = new ConcurrentHashMap<String, String>();
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, one hour; warmupRule measures warm-up from the local
     * first-seen time only for instances whose metadata start time falls within this window.
     */
    private final long defaultExpiredTime = 60 * 60 * 1000;

    public SpringCloudGrayReactiveServerListInterceptor(TraceContext traceContext) {
        this.traceContext = traceContext;
    }

    @Override
    public void before(Object target, Object[] args) {
        // The unchecked cast assumes the intercepted method's first argument is the instance list;
        // any other type throws ClassCastException here.
        List<ServiceInstance> serviceInstances = (List<ServiceInstance>) args[0];
        // 获取并上报 appid
        getAndReportAppid(serviceInstances);
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        // Rereads the same argument list; result must be the DefaultResponse object, otherwise
        // field.set below fails and is only logged.
        List<ServiceInstance> serviceInstances = (List<ServiceInstance>) args[0];
        List<ServiceInstance> matchedServiceInstances = getMatchedServerInstances(serviceInstances);
        // An empty list means there were no candidates, or no gray, base or normal group
        // qualified, so the balancer's own choice is kept untouched.
        if (matchedServiceInstances.isEmpty()) {
            return;
        }

        // 修改返回结果 DefaultResponse 中的 serviceInstance
        Class clazz = ClassLoadUtils.loadClass(Thread.currentThread().getContextClassLoader(),
                "org.springframework.cloud.client.loadbalancer.DefaultResponse");
        // 随机兜底
        int index = random.nextInt(matchedServiceInstances.size());
        //预热权重计算
        index = warmupRule(matchedServiceInstances, index);
        // The uniform random index survives only when warmupRule reports warm-up degraded or every
        // instance past its warm-up time; otherwise that method picks the index itself.
        ServiceInstance instance = matchedServiceInstances.get(index);
        // The field is looked up on the class loaded through the thread context loader, so result
        // must be an instance of that same class.
        Field field = ClassLoadUtils.findField(clazz, "serviceInstance");
        try {
            // Must run before set so that reflection may write the field; any failure in either
            // step lands in the catch.
            ClassLoadUtils.updateFinalModifierField(field);
            field.set(result, instance);
        } catch (Throwable t) {
            // The failure is swallowed: the caller receives the response as the balancer built it.
            LOGGER.error("[SC] update gray server list error: ", t);
        }
    }

    /**
     * Returns an index into instances, either defaultIndex or a fresh pick when at least one
     * instance is still warming up; it reads and fills startTimeCache along the way.
     */
    private int warmupRule(List<ServiceInstance> instances, int defaultIndex){
        if (DegradeCenter.degradeServiceWarmup()) {
            LOGGER.debug("MSE Service warmup degraded.");
            return defaultIndex;
        }
        int serverCount = instances.size();
        boolean sameWeight = true;
        boolean isPass = true;
        int[] weights = new int[serverCount];
        int totalWeight = 0;
        for (int i = 0; i < serverCount; i++) {
            ServiceInstance sr = instances.get(i);
            Map<String, String> metadata = sr.getMetadata();
            if (metadata == null) {
                metadata = new HashMap<String, String>();
            }
            // The metadata start timestamp is part of the key, so a restarted instance with a new
            // timestamp gets a new entry; a missing timestamp becomes the literal text "null"
            // through string concatenation.
            String cacheKey = sr.getHost() + ":" + sr.getPort() + ":" + metadata.get(MseCommonConstants.WARMUP_PAIRS.get("profiler.micro.service.warmup.timestamp"));
            String timestampStr = startTimeCache.get(cacheKey);
            // On a cache miss, a metadata start time newer than one hour is replaced by the
            // current time and cached, so warm-up counts from when this consumer first saw the
            // instance. An older or missing start time (a missing one defaults to exactly now
            // minus one hour, which fails the strict greater-than test) is used as is and not
            // cached.
            if (timestampStr == null) {
                long now = System.currentTimeMillis();
                timestampStr = metadata.get(MseCommonConstants.WARMUP_PAIRS.get("profiler.micro.service.warmup.timestamp")) != null? metadata.get(MseCommonConstants.WARMUP_PAIRS.get("profiler.micro.service.warmup.timestamp")): String.valueOf(now - defaultExpiredTime);
                // Example: with now = 10,000,000 and a metadata timestamp of 9,000,000, 9,000,000
                // > 6,400,000, so the entry becomes 10,000,000; a timestamp of 5,000,000 would
                // stay 5,000,000 and remain uncached.
                if (Long.parseLong(timestampStr) > now - defaultExpiredTime) {
                    timestampStr = String.valueOf(now);
                    startTimeCache.put(cacheKey, timestampStr);
                }
            }

            // Defaults when metadata lacks a key are weight 100, warm-up time 0 and function
            // exponent 2; non-numeric values make parseLong or parseInt throw out of this method
            // and out of after(), because no try covers them.
            String weightStr = metadata.get(MseCommonConstants.WARMUP_PAIRS.get("profiler.micro.service.warmup.weight")) != null? metadata.get(MseCommonConstants.WARMUP_PAIRS.get("profiler.micro.service.warmup.weight")): "100";
            String warmupTimeStr = metadata.get(MseCommonConstants.WARMUP_PAIRS.get("profiler.micro.service.warmup.time")) != null? metadata.get(MseCommonConstants.WARMUP_PAIRS.get("profiler.micro.service.warmup.time")): "0";
            String funcTypeStr = metadata.get(MseCommonConstants.WARMUP_PAIRS.get("profiler.micro.service.warmup.func.type")) != null? metadata.get(MseCommonConstants.WARMUP_PAIRS.get("profiler.micro.service.warmup.func.type")): "2";
            // A warm-up time of 0 makes the instance pass at once and keeps its full weight.
            int warmupTime = parseWarmupTime(warmupTimeStr);
            long timestamp = Long.parseLong(timestampStr);
            // isPass stays true only if every instance has been up at least its warm-up time; one
            // still-warming instance switches selection to the weighted path.
            isPass = isPass && (System.currentTimeMillis() - timestamp >= warmupTime);
            int weight = getWeight(timestamp, warmupTime, Integer.parseInt(weightStr), Integer.parseInt(funcTypeStr));
            weights[i] = weight;
            totalWeight += weight;
            // Comparing with weights[0] is enough to detect any difference, because weights[0] is
            // set on the first iteration before this check.
            if (sameWeight && weight != weights[0]){
                sameWeight = false;
            }
        }

        // Weighted choice only matters while some instance is warming up; once all have passed,
        // the caller's random index is kept.
        if(!isPass){
            if (totalWeight > 0 && !sameWeight) {
                // Example: weights [100, 25] give totalWeight 125; an offset of 0 to 99 goes
                // negative at index 0, and 100 to 124 goes negative at index 1, so instance 1 is
                // chosen 25 times in 125.
                int offset = new Random().nextInt(totalWeight);
                for (int i = 0; i < serverCount; i++) {
                    offset -= weights[i];
                    if (offset < 0) {
                        return i;
                    }
                }
            }
            // Reached when all weights are equal or the total is 0, where a weighted draw would
            // add nothing or would be impossible.
            return new Random().nextInt(serverCount);
        }
        // Every instance is warmed up, so the random index chosen in after() stands.
        return defaultIndex;
    }

    /**
     * Scales weight by warm-up progress only when both weight and timestamp are positive;
     * otherwise the configured weight is returned, with negatives clamped to 0.
     */
    private int getWeight(long timestamp, int warmup, int weight, int funcType){
        if (weight > 0 && timestamp > 0) {
            long uptime = System.currentTimeMillis() - timestamp;
            // A start time in the future, for example from clock skew, gets the minimum weight 1
            // rather than a negative progress.
            if (uptime < 0) {
                return 1;
            }

            // An uptime of exactly 0 or at least warmup skips scaling and returns the full weight.
            if (uptime > 0 && uptime < warmup) {
                weight = calculateWarmupWeight((int)uptime, warmup, weight, funcType);
            }
        }
        return Math.max(weight, 0);
    }

    private int calculateWarmupWeight(int uptime, int warmup, int weight, int funcType) {
        // Exponents outside 0..100 fall back to 2; an exponent of 0 makes pow return 1 and so
        // gives full weight from the start.
        if (funcType < 0 || funcType > 100) {
            funcType = Integer.parseInt("2");
        }
        // Example: uptime 30,000, warmup 60,000, weight 100 and exponent 2 give round(0.5^2 * 100)
        // = 25; with exponent 1 the result would be 50.
        int warmupWeight = (int)Math.round(Math.pow((double) uptime / warmup, funcType) * weight);
        // Clamped to between 1 and weight, so a just-started instance keeps a small chance of
        // being picked and rounding never exceeds the configured weight.
        return warmupWeight < 1? 1: Math.min(warmupWeight, weight);
    }

    private int parseWarmupTime(String warmupTime) {
        int warmupMillis = 0;

        try {
            // Metadata holds warm-up time in WARMUP_UNIT units and the result is compared with
            // millisecond uptimes; unparsable text is logged and yields 0, which counts as already
            // warmed.
            warmupMillis = Integer.parseInt(warmupTime) * MseCommonConstants.WARMUP_UNIT;
        } catch (Exception e) {
            LOGGER.error("Parse warmup time failed", e);
        }

        return warmupMillis;
    }

    /**
     * Runs before the balancer call on the unfiltered list; instances with null metadata or an
     * empty app id are skipped.
     */
    private void getAndReportAppid(List<ServiceInstance> serviceInstances) {
        for (ServiceInstance instance : serviceInstances) {
            Map<String, String> providersMetadata = instance.getMetadata();
            if (null == providersMetadata) {
                continue;
            }
            String appId = providersMetadata.get("__micro.service.app.id__");
            if (!StringUtils.isEmpty(appId)) {
                // 判断灰度降级开关是否集群降级
                if (!DegradeCenter.degradeGray()) {
                    // Registered only while gray routing is not degraded; the same app id may be
                    // added again on every call.
                    CommonConstants.addSubscribeAppId(appId);
                    CanaryConstants.putAppId(appId);
                }
                //判断服务降级开关是否集群降级
                if (!DegradeCenter.degradeServiceQuery() && MicroServiceConfig.isMetadataReportEnable()) {
                    // One report per qualifying instance per call, carrying the service id, this
                    // process's pid and the provider's app id.
                    Map<String, String> reportDataMap = new HashMap<String, String>();
                    String serviceName = instance.getServiceId();
                    reportDataMap.put("serviceName", serviceName);
                    reportDataMap.put("pid", MicroServiceCommonUtil.getPid() + "");
                    reportDataMap.put("remote.project.name", appId);
                    microServiceMetadataReporter.reportSpringCloudConsumerMetadata(reportDataMap);
                }
            }
        }
    }

    /**
     * 通过流量调度信息将服务列表筛选为符合灰度流量调度条件的子集
     * @param serviceInstances  原始服务列表
     * @return  灰度流量调度后的服务子列表
     */
    private List<ServiceInstance> getMatchedServerInstances(List<ServiceInstance> serviceInstances) {
        // The degrade switch and the disabled-canary check both return the original list, so
        // after() still replaces the result with a random or warm-up-weighted pick from all
        // instances.
        if (DegradeCenter.degradeGray()) {
            return serviceInstances;
        }
        LOGGER.debug("[SC] go into SpringCloudGrayServerListFilterInterceptor");
        if (!MicroServiceConfig.isCanaryEnable()) {
            return serviceInstances;
        }
        long startTime = System.currentTimeMillis();
        //最终的实例列表
        List<ServiceInstance> serverList;
        //流量调度信息，标记流量匹配的环境信息，多个环境间表现为或的关系，全部不满足时回流保底
        List<CanaryMatchResult> resultList = new ArrayList<CanaryMatchResult>();
        //灰度标签列表
        List<Tag> tagsList = new ArrayList<Tag>();
        LOGGER.debug("[SC] traceContext: " + traceContext);
        // May be null outside a traced request; every baggage read below is guarded, so the lists
        // stay empty and only base or normal instances can be selected.
        Trace trace = traceContext.currentRawTraceObject();
        LOGGER.debug("[SC] current raw trace: " + trace);
        if (trace != null) {
            LOGGER.debug("[SC] traceId: " + trace.getTraceId());
            LOGGER.debug("[SC] trace baggageItems: " + trace.getTraceId().baggageItems());
        }
        //解析流量调度信息
        if (trace != null && !StringUtils.isEmpty(trace.getTraceId().baggageItems().get("__microservice_match_result__"))) {
            // Routing match results from upstream baggage; each result carries an app id, a
            // matched flag, a carry-data flag and a list of environment tags.
            resultList = CanaryUtil.parseArray(trace.getTraceId().baggageItems().get("__microservice_match_result__"), CanaryMatchResult.class);
            LOGGER.debug("[SC] get CanaryMatchResult: " + resultList);
        }
        //解析流量灰度标签
        if (trace != null && !StringUtils.isEmpty(trace.getTraceId().baggageItems().get("__microservice_tag__"))) {
            // Traffic tags from baggage; an instance env whose tag name equals one of these enters
            // satisfiedTagEnvs, the highest-precedence group.
            tagsList = CanaryUtil.parseArray(trace.getTraceId().baggageItems().get("__microservice_tag__"), Tag.class);
            LOGGER.debug("[SC] get tagsList: " + tagsList);
        }
        // Only logged; an empty baggage still leads on to the normal-server fallback.
        if (CollectionUtils.isEmpty(resultList) && CollectionUtils.isEmpty(tagsList)) {
            LOGGER.debug("[SC] CanaryMatchResult and TagList empty");
        }
        // 保存原始列表
        List<ServiceInstance> originServerList = serviceInstances;
        // 过滤下线的服务
        serverList = new ArrayList<ServiceInstance>();
        // Instances whose host is marked offline by graceful shutdown are dropped; matching is by
        // host only, so every port on that host is dropped together.
        for (ServiceInstance instance : originServerList) {
            if (!SpringCloudGracefulShutdown.isOffline(instance.getHost())) {
                serverList.add(instance);
            } else {
                LOGGER.warn("[SC] GracefulShutdown client set server " + instance.getHost() + " offline ....");
            }
        }
        //下线节点校验
        if (CollectionUtils.isEmpty(serverList)) {
            // If every instance is offline, the original list is returned so that the call can
            // still go somewhere.
            LOGGER.error("[SC] serverList is empty");
            return serviceInstances;
        }
        LOGGER.debug("[SC] serverList: " + serverList);
        //解析出参与流量匹配服务的标签结果
        //泳道信息，流量调度中匹配的信息中的环境信息
        List<String> envsInRouterRule = new ArrayList<String>();
        //最终结果灰度tag列表，对应节点中定义的tag名称
        TreeSet<Tag> matchedTags = new TreeSet<Tag>();
        // envsInRouterRule gets the tags of all results, matched or not; matchedTags gets only
        // those of results that matched and carry data.
        for (CanaryMatchResult matchResult : resultList) {
            envsInRouterRule.addAll(matchResult.getTag());
            if (matchResult.getMatched() && matchResult.getCarryData()) {
                for (String matchResultTag : matchResult.getTag()) {
                    matchedTags.add(new Tag(matchResultTag));
                }
            }
        }
        // 不带灰度标签服务提供者集合
        Set<ServiceInstance> normalServers = new HashSet<ServiceInstance>();
        //不灰度环境的服务集合
        List<ServiceInstance> notInEnvMappingServers = new ArrayList<ServiceInstance>();
        //待入泳道的灰度环境列表
        Set<String> satisfiedEnvs = new HashSet<String>();
        //待入泳道灰度tag环境
        Set<String> satisfiedTagEnvs = new HashSet<String>();
        //环境-机器映射关系表（含灰度环境）
        Map<String, Set<ServiceInstance>> envServersMapping = new HashMap<String, Set<ServiceInstance>>();
        // 规整服务实例的灰度环境
        for (ServiceInstance instance : serverList) {
            // An instance without metadata cannot declare environments and is treated as a normal
            // server.
            Map<String, String> metadata = instance.getMetadata();
            if (metadata == null) {
                normalServers.add(instance);
                continue;
            }
            // 一个provider实例，可以配置多个灰度标签
            List<EnvInfo> envInfoList = new ArrayList<EnvInfo>();
            // 当前版本env构建
            String oldAgentEnv = metadata.get("__micro.service.deploy.version__");
            // A deploy-version value becomes a canary-type env with priority -99, which the
            // canary-only fallback check below counts.
            if (!StringUtils.isEmpty(oldAgentEnv)) {
                // 灰度环境信息兼容EDAS灰度环境
                EnvInfo oldAgentEnvInstance = new EnvInfo(oldAgentEnv, -99, "edas-canary", "canary");
                envInfoList.add(oldAgentEnvInstance);
            }
            //普通 metadata中提取env信息
            String grayEnvs = metadata.get("__micro.service.env__");
            if (!StringUtils.isEmpty(grayEnvs)) {
                // The env metadata is a JSON array of EnvInfo that is appended after any
                // deploy-version env.
                List<EnvInfo> grayEnvList = CanaryUtil.parseArray(grayEnvs, EnvInfo.class);
                envInfoList.addAll(grayEnvList);
            }
            // 获取appid信息用于matchResult的环境标签解析
            String appId = metadata.get("__micro.service.app.id__");

            // 无环境信息时使用 base 标签
            if (envInfoList.isEmpty()) {
                // With no declared envs the instance is tagged "_base", so it is treated as a
                // normal server and also mapped under "_base".
                EnvInfo baseTagIns = new EnvInfo("_base", -99, "default-tag", "tag");
                envInfoList.add(baseTagIns);
            }
            // Without an app id the instance cannot be matched against any routing result, so it
            // serves only as a normal server.
            if (StringUtils.isEmpty(appId)) {
                normalServers.add(instance);
                continue;
            }
            // A single env that CanaryUtil ignores leaves the instance purely normal and keeps it
            // out of envServersMapping.
            if (envInfoList.size() == 1 && CanaryUtil.ignoreTag(envInfoList.get(0))) {
                normalServers.add(instance);
            } else if (!envInfoList.isEmpty()) {
                //防止全部为edas-canary标签保底
                int canaryTagCount = 0;
                Set<String> canaryTag = new HashSet<String>();
                for (EnvInfo grayEnv : envInfoList) {
                    // base 标签直接加入normalServers
                    if (grayEnv.getTag().equals("_base")) {
                        // No continue here, so a "_base" env is also mapped under the "_base" key
                        // below.
                        normalServers.add(instance);
                    } else if (grayEnv.getDesc().equals("edas-canary") && grayEnv.getType().equals("canary")) {
                        // Canary-type envs are counted so that an instance carrying only such envs
                        // can fall back to normal when routing does not cover them.
                        canaryTag.add(grayEnv.getTag());
                        //对于edas-canary标签进行计数
                        canaryTagCount++;
                    } else if (CanaryUtil.ignoreTag(grayEnv)) {
                        continue;
                    }

                    // Maps each non-ignored env tag to its instances; satisfiedEnvs and
                    // satisfiedTagEnvs are later resolved to instance sets through this map.
                    if (!envServersMapping.containsKey(grayEnv.getTag())) {
                        Set<ServiceInstance> gs = new HashSet<ServiceInstance>();
                        gs.add(instance);
                        envServersMapping.put(grayEnv.getTag(), gs);
                    } else {
                        envServersMapping.get(grayEnv.getTag()).add(instance);
                    }
                    //更新优先级
                    if (!matchedTags.isEmpty()) {
                        // A routed tag takes the priority of the instance env with the same name;
                        // if several instances declare it, the last one processed wins.
                        for (Tag matchedTag : matchedTags) {
                            if (grayEnv.getTag().equals(matchedTag.getName())) {
                                matchedTag.setPriority(grayEnv.getPriority());
                            }
                        }
                    }
                }

                // These instances are gathered only for the debug log below and do not affect
                // selection.
                if (!EnvUtils.checkInGrayEnv(envInfoList, envsInRouterRule)) {
                    notInEnvMappingServers.add(instance);
                }
                //tag均为canary且未全部出现在流量调度环境中时，加入normal保底
                if (canaryTagCount == envInfoList.size() && !envsInRouterRule.containsAll(canaryTag)) {
                    // Example: an instance with only deploy-version env "v2" while routing lists
                    // only "v3" is also kept as normal, so it stays reachable without gray
                    // traffic.
                    normalServers.add(instance);
                }
            } else {
                normalServers.add(instance);
            }
            // 对于每个服务提供者，与流量调度频道匹配，均满足条件才能入选
            for (CanaryMatchResult canaryMatchResult : resultList) {
                //服务提供者实例标签定义需要不为空，实例标签定义集合需要与RouterRule中对该应用的环境频道一致，该应用在环境中符合对应的匹配信息
                if (!envInfoList.isEmpty() && (EnvUtils.checkInGrayEnv(envInfoList, envsInRouterRule) && appId.equals(canaryMatchResult.getAppId())) && canaryMatchResult.getMatched()) {
                    // The matched result's own tags are added, not the instance's, when the
                    // instance's envs pass the router-env check and its app id equals the
                    // result's.
                    satisfiedEnvs.addAll(canaryMatchResult.getTag());
                }
            }
            //灰度标签的流量处理
            if (!envInfoList.isEmpty() && !CollectionUtils.isEmpty(tagsList)) {
                // The loop collects only tag names that some instance declares, so a traffic tag
                // no provider carries never enters satisfiedTagEnvs.
                for (EnvInfo grayEnv : envInfoList) {
                    for (Tag tag : tagsList) {
                        //对于标签名称匹配的流量进行灰度
                        if (tag.getName().equals(grayEnv.getTag())) {
                            //放入待拉泳道灰度标签
                            satisfiedTagEnvs.add(grayEnv.getTag());
                        }
                    }
                }
            }
        }
        //base环境机器入环境映射关系表
        if (envServersMapping.containsKey("_base")) {
            // Merges every normal server into the "_base" group so that routing to "_base" reaches
            // both explicitly and implicitly base instances.
            envServersMapping.get("_base").addAll(normalServers);
        } else {
            envServersMapping.put("_base", normalServers);
        }
        //更新trace中tag结果
        matchedTags = new TreeSet<Tag>(new ArrayList<Tag>(matchedTags));
        // matchedTags can only be non-empty when trace was non-null, because resultList is filled
        // solely from its baggage, so the puts below cannot reach a null trace. The copy on the
        // previous line re-inserts each tag so the set order is recomputed after the in-place
        // setPriority calls; a TreeSet never reorders elements that change after insertion.
        String oldTagList = trace == null ? null : trace.getTraceId().baggageItems().get("__microservice_tag__");
        LOGGER.debug("[SC] oldTagList: " + oldTagList);
        // Selection in this call already used the tags parsed earlier, so rewriting the baggage
        // only affects later readers of the trace.
        if (!StringUtils.isEmpty(oldTagList)) {
            TreeSet<Tag> tagSet = new TreeSet<Tag>(CanaryUtil.parseArray(oldTagList, Tag.class));
            if (!matchedTags.isEmpty()) {
                //已有的tag优先级更高的情况下，使用trace中已存在的tag
                if (tagSet.first().getPriority() > matchedTags.first().getPriority()) {
                    // The incoming tags are kept when their first element's priority is higher
                    // than that of the newly matched tags; on a tie the new tags replace them.
                    trace.getTraceId().baggageItems().put("__microservice_tag__", CanaryUtil.toJSONString(tagSet));
                    LOGGER.debug("[SC] put new: " + tagSet);
                } else {
                    trace.getTraceId().baggageItems().put("__microservice_tag__", CanaryUtil.toJSONString(matchedTags));
                    LOGGER.debug("[SC] put new: " + matchedTags);
                }
            }
        } else if (!matchedTags.isEmpty()) {
            // With no incoming tag baggage, the matched tags are written as the first tag value.
            trace.getTraceId().baggageItems().put("__microservice_tag__", CanaryUtil.toJSONString(matchedTags));
            LOGGER.debug("[SC] put new: " + matchedTags);
        }
        // Any failure while building the groups is logged below and the original list is returned.
        try {
            // 对于已入泳道列表的环境，取出其对应的provider实例节点集合
            Set<ServiceInstance> grayServers = new HashSet<ServiceInstance>();
            // Environments that appear in satisfiedEnvs but that no instance declares add nothing.
            if (!satisfiedEnvs.isEmpty()) {
                for (String satisfiedEnv : satisfiedEnvs) {
                    if (envServersMapping.containsKey(satisfiedEnv)) {
                        grayServers.addAll(envServersMapping.get(satisfiedEnv));
                    }
                }
            }
            //获取有标签的灰度节点集合
            Set<ServiceInstance> grayServersWithTags = new HashSet<ServiceInstance>();
            // Resolves traffic-tag environments to their instances in the same way, kept separate
            // because tag routing takes precedence.
            if (!satisfiedTagEnvs.isEmpty()) {
                for (String satisfiedTagEnv : satisfiedTagEnvs) {
                    if (envServersMapping.containsKey(satisfiedTagEnv)) {
                        grayServersWithTags.addAll(envServersMapping.get(satisfiedTagEnv));
                    }
                }
            }

            LOGGER.debug("[SC] normalServers: " + normalServers);
            LOGGER.debug("[SC] satisfiedEnvs: " + satisfiedEnvs);
            LOGGER.debug("[SC] satisfiedTagEnvs: " + satisfiedTagEnvs);
            LOGGER.debug("[SC] notInEnvMappingServers: " + notInEnvMappingServers);
            LOGGER.debug("[SC] envServersMapping: " + envServersMapping);
            LOGGER.debug("[SC] grayServers: " + grayServers);
            LOGGER.debug("[SC] grayServersWithTags: " + grayServersWithTags);
            // Stays empty when no group qualifies; after() then leaves the balancer's choice
            // unchanged.
            List<ServiceInstance> resultInstance = new ArrayList<ServiceInstance>();
            //如果tag入选，则选择有灰度标签的节点
            if (!satisfiedTagEnvs.isEmpty() && !grayServersWithTags.isEmpty()) {
                // Tag-gray instances win over environment-gray ones; sets come from HashSet, so
                // list order is arbitrary, which the random pick in after() does not depend on.
                List<ServiceInstance> grayServerList = new ArrayList<ServiceInstance>(grayServersWithTags);
                resultInstance.addAll(grayServerList);
                LOGGER.debug("[SC] gray tag invocation: " + grayServerList);
            } else if (!satisfiedEnvs.isEmpty() && !grayServers.isEmpty()) {
                List<ServiceInstance> grayServerList = new ArrayList<ServiceInstance>(grayServers);
                resultInstance.addAll(grayServerList);
                LOGGER.debug("[SC] gray invocation: " + grayServerList);
            } else if (!normalServers.isEmpty()) {
                // Only when neither gray group yields instances does traffic go back to the
                // normal, base-tagged servers.
                resultInstance = new ArrayList<ServiceInstance>(normalServers);
                LOGGER.debug("[SC] normal invocation: " + normalServers);
            }
            long costTime = System.currentTimeMillis() - startTime;
            // Selection taking at least CanaryConstants.WARN_TIME ms is logged as a warning in
            // addition to the debug timing.
            if (costTime >= CanaryConstants.WARN_TIME){
                LOGGER.warn("[SC] pring Cloud server choose cost: " + costTime + " ms");
            }
            LOGGER.debug("[SC] Spring Cloud server choose cost: " + costTime + " ms");
            return resultInstance;
        } catch (Throwable e) {
            LOGGER.error("[SC] Get gray server list error: " + e.getMessage(), e);
        }
        // Reached only after the catch, so callers get the full unfiltered list rather than an
        // error.
        return serviceInstances;
    }
}
