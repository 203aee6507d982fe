/*
 * Narrows the load-balancer server list returned by the intercepted call to the instances this
 * request should reach, and rewrites that same list object in place. after() reads canary match
 * results and routing tags from the trace baggage, drops servers that graceful shutdown has marked
 * offline, and groups the rest by the environment tags in each server's metadata. It then picks
 * servers in this order: tag-routed servers, then rule-routed gray servers, then base servers. The
 * choice is written into the returned list through reflective fields that are looked up once and
 * cached. The winning tag set is also stored back into the baggage.
 */
package com.navercorp.pinpoint.plugin.micro.service.gray.sc;

import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.ClassLoadUtils;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryConstants;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryMatchResult;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryUtil;
import com.navercorp.pinpoint.bootstrap.microservice.canary.EnvInfo;
import com.navercorp.pinpoint.bootstrap.microservice.canary.EnvUtils;
import com.navercorp.pinpoint.bootstrap.microservice.canary.Tag;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.sc.SpringCloudGracefulShutdown;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.util.StringUtils;
import com.navercorp.pinpoint.plugin.micro.service.common.GrayUtils;
import com.netflix.loadbalancer.Server;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.util.CollectionUtils;

public class SpringCloudGrayServerListFilterInterceptor implements AroundInterceptor {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    /**
     * Reflective handles shared across calls. The volatile fields plus lock give double-checked,
     * one-time lookup. listField and cField serve results that are not an ArrayList and come from
     * the first such class seen, so later results are expected to have that same class.
     */
    private volatile Field listField;

    private volatile Field cField;

    /**
     * Used only for ArrayList results, where the backing array and the element count are replaced
     * together.
     */
    private volatile Field elementDataField;

    private volatile Field sizeField;

    /**
     * Guards the one-time resolution of the four cached Field objects.
     */
    private final Object lock = new Object();

    private TraceContext traceContext;

    public SpringCloudGrayServerListFilterInterceptor(TraceContext traceContext) {
        this.traceContext = traceContext;
    }

    /**
     * Nothing happens before the call, because all filtering works on the list the call returns.
     */
    @Override
    public void before(Object target, Object[] args) {

    }

    @Override
    public void after(
        Object target, Object[] args, Object result, Throwable throwable) {

        // When gray routing is degraded, the returned list is left exactly as the call produced
        // it.
        if (DegradeCenter.degradeGray()) {
            return;
        }

        LOGGER.debug("[SC] go into SpringCloudGrayServerListFilterInterceptor");

        if (!MicroServiceConfig.isCanaryEnable()) {
            LOGGER.error("[SC] canary is disable");
            return;
        }

        long startTime = System.currentTimeMillis();

        List<CanaryMatchResult> resultList = new ArrayList<CanaryMatchResult>();
        List<Tag> tagsList = new ArrayList<Tag>();

        LOGGER.debug("[SC] traceContext: " + traceContext);
        // The raw trace carries the baggage filled in by earlier hops. Without a trace there is
        // nothing to route by, so the list stays unfiltered.
        Trace trace = this.traceContext.currentRawTraceObject();
        LOGGER.debug("[SC] current raw trace: " + trace);
        if (trace == null) {
            return;
        }
        LOGGER.debug("[SC] traceId: " + trace.getTraceId());
        LOGGER.debug("[SC] trace baggageItems: " + trace.getTraceId().baggageItems());

        // The match results are a JSON array of CanaryMatchResult. If the entry is absent or
        // empty, resultList stays empty and no rule-routed gray environment can be satisfied
        // further down.
        if (trace != null && !StringUtils.isEmpty(trace.getTraceId().baggageItems().get("__microservice_match_result__"))) {
            resultList = CanaryUtil.parseArray(trace.getTraceId().baggageItems().get("__microservice_match_result__"), CanaryMatchResult.class);
            LOGGER.debug("[SC] get CanaryMatchResult: " + resultList);
        }

        if (trace != null && !StringUtils.isEmpty(trace.getTraceId().baggageItems().get("__microservice_tag__"))) {
            tagsList = CanaryUtil.parseArray(trace.getTraceId().baggageItems().get("__microservice_tag__"), Tag.class);
            LOGGER.debug("[SC] get tagsList: " + tagsList);
        }

        // If the baggage holds no tags, they may instead come from the configured dynamic router
        // environments, each keeping its priority. If that source is enabled but yields nothing,
        // the method returns and leaves the list untouched.
        if (CollectionUtils.isEmpty(tagsList)) {
            if (MicroServiceConfig.isMseTagTraceEnable()) {
                List<EnvInfo> envs = EnvUtils.parseEnv(CanaryConstants.DYNAMIC_ROUTER_ENVS);
                if (envs.size() == 0) {
                    return;
                }

                for (EnvInfo envInfo : envs) {
                    Tag tag = new Tag(envInfo.getTag());
                    tag.setPriority(envInfo.getPriority());
                    tagsList.add(tag);
                }
            }

            LOGGER.debug("[SC] get tagsList from env: " + tagsList);
        }

        // Processing does not stop here. With both lists empty no gray set can be satisfied, so
        // the final choice falls back to the base servers.
        if (CollectionUtils.isEmpty(resultList) && CollectionUtils.isEmpty(tagsList)) {
            LOGGER.debug("[SC] CanaryMatchResult and TagList empty");
        }

        List<Server> originServerList = (List<Server>)result;
        if (originServerList == null) {
            return;
        }
        List<Server> serverList = new ArrayList<Server>();
        // Servers marked offline are excluded. If every server is offline, the method returns
        // before touching the result, so the caller still gets the original list.
        for (Server server : originServerList) {
            if (!SpringCloudGracefulShutdown.isOffline(server.getHost())) {
                serverList.add(server);
            } else {
                LOGGER.warn("[SC] GracefulShutdown client set server " + server.getHost() + " offline ....");
            }
        }

        if (CollectionUtils.isEmpty(serverList)) {
            LOGGER.error("[SC] serverList is empty");
            return;
        }

        LOGGER.debug("[SC] serverList: " + serverList);
        // envsInRouterRule gathers the tags of every match result, matched or not, and decides
        // which server environments take part in rule routing. matchedTags keeps only the tags of
        // results that matched and carry data, so they can be propagated in the baggage.
        List<String> envsInRouterRule = new ArrayList<String>();
        TreeSet<Tag> matchedTags = new TreeSet<Tag>();
        for (CanaryMatchResult matchResult : resultList) {
            envsInRouterRule.addAll(matchResult.getTag());
            if (matchResult.getMatched() && matchResult.getCarryData()) {
                for (String matchResultTag : matchResult.getTag()) {
                    matchedTags.add(new Tag(matchResultTag));
                }
            }
        }

        // normalServers holds the base servers, and envServersMapping maps each environment tag to
        // its servers. satisfiedEnvs collects tags selected by matched rules, and satisfiedTagEnvs
        // collects server tags named in the baggage tag list.
        Set<Server> normalServers = new HashSet<Server>();
        List<Server> notInEnvMappingServers = new ArrayList<Server>();
        Set<String> satisfiedEnvs = new HashSet<String>();
        Set<String> satisfiedTagEnvs = new HashSet<String>();

        Map<String, Set<Server>> envServersMapping = new HashMap<String, Set<Server>>();

        for (Server server : serverList) {
            Map<String, String> metadata = GrayUtils.extractSpringCloudMetadata(server);

            // A server with no metadata, or further down with no app id, always counts as a base
            // server.
            if (metadata == null) {
                normalServers.add(server);
                continue;
            }


            List<EnvInfo> envInfoList = new ArrayList<EnvInfo>();

            // The deploy-version key becomes a legacy canary environment with priority -99. The
            // env key holds a JSON array of EnvInfo. A server with neither key is treated as tag
            // _base.
            String oldAgentEnv = metadata.get("__micro.service.deploy.version__");
            if (!StringUtils.isEmpty(oldAgentEnv)) {
                envInfoList.add(new EnvInfo(oldAgentEnv, -99, "edas-canary", "canary"));
            }

            String grayEnvs = metadata.get("__micro.service.env__");
            if (!StringUtils.isEmpty(grayEnvs)) {
                envInfoList.addAll(CanaryUtil.parseArray(grayEnvs, EnvInfo.class));
            }

            String appId = metadata.get("__micro.service.app.id__");

            if (envInfoList.isEmpty()) {
                envInfoList.add(new EnvInfo("_base", -99, "default-tag", "tag"));
            }

            //not set appid, get all instances
            if (StringUtils.isEmpty(appId)) {
                normalServers.add(server);
                continue;
            }

            // A server whose only environment is ignored by CanaryUtil.ignoreTag is a base server
            // and gets no entry in envServersMapping.
            if (envInfoList.size() == 1 && CanaryUtil.ignoreTag(envInfoList.get(0))) {
                normalServers.add(server);
            } else if (!envInfoList.isEmpty()) {
                int canaryTagCount = 0;
                Set<String> canaryTag = new HashSet<String>();
                for (EnvInfo grayEnv : envInfoList) {
                    // A _base environment makes the server normal and, by falling through, also
                    // maps it under _base. Legacy canary environments are counted and also fall
                    // through to be mapped. Only ignored tags skip the mapping.
                    if (grayEnv.getTag().equals("_base")) {
                        normalServers.add(server);
                    } else if (grayEnv.getDesc().equals("edas-canary") && grayEnv.getType().equals("canary")) { //兼容老的canary模式
                        canaryTag.add(grayEnv.getTag());
                        canaryTagCount++;
                    } else if (CanaryUtil.ignoreTag(grayEnv)) {
                        continue;
                    }

                    if (!envServersMapping.containsKey(grayEnv.getTag())) {
                        Set<Server> gs = new HashSet<Server>();
                        gs.add(server);
                        envServersMapping.put(grayEnv.getTag(), gs);
                    } else {
                        envServersMapping.get(grayEnv.getTag()).add(server);
                    }

                    // A matched tag takes the priority of the server environment with the same
                    // name. Servers are visited in list order, so if several servers carry that
                    // tag with different priorities, the last one processed sets the value.
                    if (!matchedTags.isEmpty()) {
                        for (Tag matchedTag : matchedTags) {
                            if (grayEnv.getTag().equals(matchedTag.getName())) {
                                matchedTag.setPriority(grayEnv.getPriority());
                            }
                        }
                    }

                }

                if (!EnvUtils.checkInGrayEnv(envInfoList, envsInRouterRule)) {
                    notInEnvMappingServers.add(server);
                }

                // canary only
                if (canaryTagCount == envInfoList.size() && !envsInRouterRule.containsAll(canaryTag)) {
                    // If every environment of the server is a legacy canary one and the rule tags
                    // do not name all of them, the server is also served as base. For example,
                    // canary tag v2 with a rule naming only v1 lands here.
                    normalServers.add(server);
                }
            } else {
                normalServers.add(server);
            }

            // A matched result for this server's app id adds its tags to satisfiedEnvs, but only
            // when EnvUtils.checkInGrayEnv accepts the server's environments against the rule
            // tags. This runs for each server, so one qualifying server of that app is enough.
            for (CanaryMatchResult canaryMatchResult : resultList) {

                if (!envInfoList.isEmpty() && EnvUtils.checkInGrayEnv(envInfoList, envsInRouterRule) && appId.equals(canaryMatchResult.getAppId()) && canaryMatchResult.getMatched()) {
                    satisfiedEnvs.addAll(canaryMatchResult.getTag());
                }
            }

            // Any server environment whose name equals a baggage tag makes that tag a routing
            // target, whatever the tag's priority.
            if (!envInfoList.isEmpty() && !CollectionUtils.isEmpty(tagsList)) {
                for (EnvInfo grayEnv : envInfoList) {
                    for (Tag tag : tagsList) {
                        if (tag.getName().equals(grayEnv.getTag())) {
                            satisfiedTagEnvs.add(grayEnv.getTag());
                        }
                    }
                }
            }

        }

        // Base servers are merged into the _base group, so a rule or tag naming _base selects them
        // together with servers that declared _base explicitly.
        if (envServersMapping.containsKey("_base")) {
            envServersMapping.get("_base").addAll(normalServers);
        } else {
            envServersMapping.put("_base", normalServers);
        }

        // Building a fresh TreeSet inserts each tag again, so the ordering is recomputed after
        // priorities were changed in place inside the server loop.
        matchedTags = new TreeSet<Tag>(new ArrayList<Tag>(matchedTags));
        String oldTagList = trace.getTraceId().baggageItems().get("__microservice_tag__");
        LOGGER.debug("[SC] oldTagList: " + oldTagList);
        // When the baggage already had tags and new matches exist, the set whose first tag has the
        // larger priority value is written back, and ties go to the new matches. For example, old
        // first priority 5 against new 3 rewrites the old set, while old 3 against new 5 writes
        // the new one. With no new matches the old entry is not touched.
        if (!StringUtils.isEmpty(oldTagList)) {

            TreeSet<Tag> tagSet = new TreeSet<Tag>(CanaryUtil.parseArray(oldTagList, Tag.class));

            if (!matchedTags.isEmpty()) {
                if (tagSet.first().getPriority() > matchedTags.first().getPriority()) {
                    trace.getTraceId().baggageItems().put("__microservice_tag__", CanaryUtil.toJSONString(tagSet));
                    LOGGER.debug("[SC] put new: " + tagSet);
                } else {
                    trace.getTraceId().baggageItems().put("__microservice_tag__", CanaryUtil.toJSONString(matchedTags));
                    LOGGER.debug("[SC] put new: " + matchedTags);
                }
            }

        } else if (!matchedTags.isEmpty()) {
            trace.getTraceId().baggageItems().put("__microservice_tag__", CanaryUtil.toJSONString(matchedTags));
            LOGGER.debug("[SC] put new: " + matchedTags);
        }


        try {

            // Fields are resolved from the runtime class of the result. getField walks
            // superclasses, so fields declared on a parent class are found too. Fields that may be
            // final are made writable before any later set() call.
            if (result instanceof ArrayList) {
                if (elementDataField == null || sizeField == null) {
                    synchronized (lock) {
                        if (elementDataField == null || sizeField == null) {
                            elementDataField = getField("elementData", result.getClass());
                            updateFinalModifierField(elementDataField);
                            sizeField = getField("size", result.getClass());
                            updateFinalModifierField(sizeField);
                        }
                    }
                }
            } else {
                if (listField == null || cField == null) {
                    synchronized (lock) {
                        if (listField == null || cField == null) {
                            listField = getField("list", result.getClass());
                            updateFinalModifierField(listField);

                            cField = getField("c", result.getClass());
                        }
                    }
                }
            }

            // Union of the servers in every rule-satisfied environment. Tags with no servers in
            // this list add nothing.
            Set<Server> grayServers = new HashSet<Server>();
            if (!satisfiedEnvs.isEmpty()) {
                for (String satisfiedEnv : satisfiedEnvs) {
                    if (envServersMapping.containsKey(satisfiedEnv)) {
                        grayServers.addAll(envServersMapping.get(satisfiedEnv));
                    }
                }
            }

            Set<Server> grayServersWithTags = new HashSet<Server>();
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

            //微服务打标调用
            if (!satisfiedTagEnvs.isEmpty() && !grayServersWithTags.isEmpty()) {

                // Tag routing wins over rule routing, which wins over base servers. If all three
                // candidate sets are empty, the result keeps its original contents, offline
                // servers included.
                List<Server> grayServerList = new ArrayList<Server>(grayServersWithTags);

                if (result instanceof ArrayList) {
                    // The backing array is replaced by an Object[] of exactly the chosen length,
                    // and size is set to match. For example, five servers narrowed to two give a
                    // length-2 array with size 2.
                    elementDataField.set(result, Arrays.copyOf(grayServerList.toArray(), grayServerList.size(), Object[].class));
                    sizeField.set(result, grayServerList.size());
                    LOGGER.debug("[SC] ArrayList gray tag invocation: " + grayServerList);
                } else {
                    // Both fields are pointed at the same new list so that they agree on the
                    // chosen servers.
                    listField.set(result, grayServerList);
                    cField.set(result, grayServerList);
                    LOGGER.debug("[SC] gray tag invocation: " + grayServerList);
                }

            } else if (!satisfiedEnvs.isEmpty() && !grayServers.isEmpty()) {
                // The candidates come from a HashSet, so the resulting order need not follow the
                // order of the original list.
                List<Server> grayServerList = new ArrayList<Server>(grayServers);

                if (result instanceof ArrayList) {
                    elementDataField.set(result, Arrays.copyOf(grayServerList.toArray(), grayServerList.size(), Object[].class));
                    sizeField.set(result, grayServerList.size());
                    LOGGER.debug("[SC] ArrayList gray invocation: " + grayServerList);
                } else {
                    listField.set(result, grayServerList);
                    cField.set(result, grayServerList);
                    LOGGER.debug("[SC] gray invocation: " + grayServerList);
                }

            } else if (!normalServers.isEmpty()) {
                if (result instanceof ArrayList) {
                    elementDataField.set(result, Arrays.copyOf(normalServers.toArray(), normalServers.size(), Object[].class));
                    sizeField.set(result, normalServers.size());
                    LOGGER.debug("[SC] ArrayList normal invocation: " + normalServers);
                } else {
                    listField.set(result, new ArrayList<Server>(normalServers));
                    cField.set(result, new ArrayList<Server>(normalServers));
                    LOGGER.debug("[SC] normal invocation: " + normalServers);
                }
            }

            long costTime = System.currentTimeMillis() - startTime;

            //whether cost too long
            if (costTime >= CanaryConstants.WARN_TIME) {
                LOGGER.warn("[SC] pring Cloud server choose cost: " + costTime + " ms");
            }

            LOGGER.debug("[SC] Spring Cloud server choose cost: " + costTime + " ms");

        } catch (Throwable e) {
            // Any reflection or write failure is logged and swallowed, so the intercepted call
            // still returns normally.
            LOGGER.error("[SC] Get gray server list error: " + e.getMessage(), e);
        }

    }

    /**
     * Searches clazz and then each superclass, and the first class that declares the name wins. If
     * none declares it, field stays null and setAccessible throws a NullPointerException, which
     * the catch in after() logs.
     */
    private Field getField(String fieldName, Class clazz) {
        Field field = null;
        for (Class tempClass = clazz; tempClass != null; tempClass = tempClass.getSuperclass()) {
            try {
                field = tempClass.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                //这里不用做处理，子类没有该字段可能对应的父类有
            }
            if (field != null) {
                break;
            }
        }
        field.setAccessible(true);
        return field;
    }

    /**
     * Makes a final field writable through set().
     */
    private void updateFinalModifierField(Field field) throws Exception {
        ClassLoadUtils.updateFinalModifierField(field);
    }

}
