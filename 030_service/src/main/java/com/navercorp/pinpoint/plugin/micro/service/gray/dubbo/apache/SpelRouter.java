/*
 * Narrows the provider list of a Dubbo call to the hosts whose gray-release environment fits the
 * request, using environment labels carried as provider URL parameters and tag and rule-match data
 * carried as invocation attachments. route() first returns the input list unchanged when routing
 * is degraded, disabled or has nothing to route. Otherwise it reads the request tags, groups each
 * invoker under its environment tags, and records which environments the upstream rule results and
 * the request tags satisfy. It then picks, in priority order, the tag-matched hosts, the
 * rule-matched hosts, the normal hosts, or finally the whole list. It removes the match-result
 * attachment (and the native tag attachment when that one is used), so a second pass over the same
 * invocation no longer sees them.
 */
package com.navercorp.pinpoint.plugin.micro.service.gray.dubbo.apache;

import com.navercorp.pinpoint.bootstrap.context.Header;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryConstants;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryMatchResult;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryUtil;
import com.navercorp.pinpoint.bootstrap.microservice.canary.EnvInfo;
import com.navercorp.pinpoint.bootstrap.microservice.canary.EnvUtils;
import com.navercorp.pinpoint.bootstrap.microservice.canary.Tag;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.util.CollectionUtils;
import com.navercorp.pinpoint.common.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.rpc.Invocation;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcException;
import org.apache.dubbo.rpc.cluster.Router;
import org.apache.dubbo.rpc.cluster.router.AbstractRouter;

/**
 * Router whose compareTo returns 0 against every other router, so it gives no ordering preference
 * of its own.
 */
public class SpelRouter extends AbstractRouter {

    private final PLogger LOGGER = PLoggerFactory.getLogger(getClass());

    // 利用调用者和被调用者的环境信息，配合规则判断选择哪些被调用者
    public <T> List<Invoker<T>> route(List<Invoker<T>> invokers, URL url, Invocation invocation) throws RpcException {
        // Everything runs inside this try so that any failure, including a bad attachment that
        // cannot be parsed, falls back to returning the unfiltered invokers.
        try {
            // 降级
            if (DegradeCenter.degradeGray()) {
                // Each of the four guards below returns the caller's list as is, so filtering only
                // happens when gray routing is not degraded, both switches are on and there is at
                // least one invoker.
                return invokers;
            }

            if (!MicroServiceConfig.isCanaryEnable()) {
                return invokers;
            }

            if (!MicroServiceConfig.isMseRouterSelectEnable()) {
                return invokers;
            }

            if (CollectionUtils.isEmpty(invokers)) {
                return invokers;
            }

            // 获取标签隔离tag
            Set<Tag> tagsList = new HashSet<>();
            // User data is a list of key=value entries joined by '&'. Only the first entry whose
            // key is exactly __microservice_tag__ is used, and the text after its first '=' is
            // parsed as a Tag array. For example, in "a=1&__microservice_tag__=X", indexOf finds
            // the '=' at 23 and X is parsed.
            String userData = invocation.getAttachment(Header.EAGLEEYE_USERDATA.toString());
            if (!StringUtils.isEmpty(userData)) {
                String[] entries = userData.split("&");
                for (String entry : entries) {
                    int index = entry.indexOf("=");
                    // 找出有前缀的，去除前缀获取标签信息
                    if (index > -1 && entry.substring(0, index).equals("__microservice_tag__")) {
                        tagsList = new HashSet<>(CanaryUtil.parseArray(entry.substring(index + 1), Tag.class));
                        break;
                    }
                }
            }

            // The tag sources are tried in turn: user data, then the baggage-prefixed attachment,
            // then the plain attachment. A later source is read only while the set is still empty.
            if (tagsList.isEmpty() && !StringUtils.isEmpty(invocation.getAttachments().get("baggage-__microservice_tag__"))) {
                // 从baggage里获取
                tagsList = new HashSet<>(CanaryUtil.parseArray(invocation.getAttachments().get("baggage-__microservice_tag__"), Tag.class));
            }
			// Only this native attachment is removed after it is read. The user-data and baggage
			// sources stay on the invocation.
			if (tagsList.isEmpty() && !StringUtils.isEmpty(invocation.getAttachments().get("__microservice_tag__"))) {
                // 原生 tag 获取
                tagsList = new HashSet<>(CanaryUtil.parseArray(invocation.getAttachments().get("__microservice_tag__"), Tag.class));
				// 读取后从 attachment 中去掉
				invocation.getAttachments().remove("__microservice_tag__");
            }

            long startTime = System.currentTimeMillis();

            // Registers the app id of every invoker that carries one in CanaryConstants before any
            // matching takes place.
            for (Invoker invoker : invokers) {
                if (invoker.getUrl().hasParameter("__micro.service.app.id__")) {
                    String appId = invoker.getUrl().getParameter("__micro.service.app.id__");
                    if (!StringUtils.isEmpty(appId)) {
                        CanaryConstants.putAppId(appId);
                    }
                }

            }

            // 普通机器
            Set<Invoker<T>> normalInvokers = new HashSet<>();

            List<Invoker<T>> notInEnvMappingInvokers = new ArrayList<>();

            // satisfiedEnvs is filled from upstream rule results and satisfiedTagEnvs from the
            // request's own tags. The two feed separate candidate sets with different priority at
            // the end.
            Set<String> satisfiedEnvs = new HashSet<>();
            Set<String> satisfiedTagEnvs = new HashSet<>();
            // key: env, value: invokers
            Map<String, Set<Invoker<T>>> envInvokersMapping = new HashMap<>();

            // envs in router rule
            List<String> envsInRouterRule = new ArrayList<>();

            // The match-result attachment is removed right after it is parsed, whether or not it
            // was present.
            List<CanaryMatchResult> canaryResultList = CanaryUtil.parseArray(invocation.getAttachment("__microservice_match_result__"), CanaryMatchResult.class);
            invocation.getAttachments().remove("__microservice_match_result__");
            if (canaryResultList == null) {
                // 没有匹配结果时，若开启标签链路传递，则把动态路由环境都作为满足的环境
                if (MicroServiceConfig.isMseTagTraceEnable()) {
                    // When there is no result list and tag tracing is enabled, every dynamic
                    // router environment counts as satisfied, so hosts in those environments can
                    // be chosen without a rule match.
                    List<EnvInfo> envs = EnvUtils.parseEnv(CanaryConstants.DYNAMIC_ROUTER_ENVS);
                    for (EnvInfo envInfo : envs) {
                        satisfiedEnvs.add(envInfo.getTag());
                    }
                }

                LOGGER.debug("canaryResultList is null.");

                // Replaced with an empty list so the loops below can iterate without null checks.
                // As a result, the null check that follows always passes.
                canaryResultList = new ArrayList<>();

            }

            LOGGER.debug("[Dubbo] get canaryResultList: " + canaryResultList);

            if (canaryResultList != null) {
                // A result's tags are added once for every invoker whose app id equals the
                // result's app id. For example, three invokers of app A and a result for A tagged
                // "gray" put "gray" into the list three times. Duplicates are harmless because the
                // list is only used for containment checks.
                for (CanaryMatchResult canaryMatchResult : canaryResultList) {
                    for (Invoker invoker : invokers) {
                        String appId = invoker.getUrl().getParameter("__micro.service.app.id__");
                        // 对比 下游 appId
                        if (canaryMatchResult.getAppId().equals(appId)) {
                            // 收集上游规则中针对该应用的环境
                            envsInRouterRule.addAll(canaryMatchResult.getTag());
                        }
                    }
                }
            }

            for (Invoker invoker : invokers) {
                List<EnvInfo> envInfoList = new ArrayList<>();
                // Each invoker's environments come from two URL parameters, the legacy deploy
                // version and the JSON environment list. Both can contribute entries to the same
                // list.
                String oldAgentEnv = invoker.getUrl().getParameter("__micro.service.deploy.version__");
                // 旧版应用设置的环境
                // 适配旧环境，如果存在对应的环境需要设置为金丝雀，并把权重设置为-99
                if (!StringUtils.isEmpty(oldAgentEnv)) {
                    envInfoList.add(new EnvInfo(oldAgentEnv, -99, "edas-canary", "canary"));
                }

                // 新版应用设置的环境
                String grayEnvs = invoker.getUrl().getParameter("__micro.service.env__");
                if (!StringUtils.isEmpty(grayEnvs)) {
                    // 设置的环境可以是金丝雀，或者其他标签
                    envInfoList.addAll(CanaryUtil.parseArray(grayEnvs, EnvInfo.class));
                }

                String appId = invoker.getUrl().getParameter("__micro.service.app.id__");

                if (envInfoList.isEmpty()) {
                    // 如果没有设置环境，设置一个默认的base标签
                    envInfoList.add(new EnvInfo("_base", -99, "default-tag", "tag"));
                }

                // 没有appId的invoker归为普通机器，不再做后续处理
                if (StringUtils.isEmpty(appId)) {
                    // The continue is required because appId is dereferenced in the match-result
                    // loop below. Hosts without an app id are never put into an environment
                    // bucket, so they can only be returned as normal or unfiltered hosts.
                    normalInvokers.add(invoker);
                    continue;
                } else if (!StringUtils.isEmpty(appId) && envInfoList.size() == 1 && CanaryUtil.ignoreTag(envInfoList.get(0))) {
                    normalInvokers.add(invoker);
                } else if (!envInfoList.isEmpty() && !StringUtils.isEmpty(appId)) {
                    int canaryTagCount = 0;
                    Set<String> canaryTag = new HashSet<>();
                    // For each environment: _base marks the host normal and also maps it under
                    // "_base"; a legacy canary entry is counted; an ignorable entry is skipped and
                    // not mapped; any other tag is just mapped.
                    for (EnvInfo grayEnv : envInfoList) {
                        if (grayEnv.getTag().equals("_base")) {
                            // base 环境默认是普通机器，跟没有设置标签一样，归属普通机器
                            normalInvokers.add(invoker);
                        } else if (grayEnv.getDesc().equals("edas-canary") && grayEnv.getType().equals("canary")) {
                            canaryTag.add(grayEnv.getTag());
                            canaryTagCount++;
                        } else if (CanaryUtil.ignoreTag(grayEnv)) {
                            continue;
                        }

                        // 按环境归类invoker
                        if (!envInvokersMapping.containsKey(grayEnv.getTag())) {
                            Set<Invoker<T>> gs = new HashSet<>();
                            gs.add(invoker);
                            envInvokersMapping.put(grayEnv.getTag(), gs);
                        } else {
                            envInvokersMapping.get(grayEnv.getTag()).add(invoker);
                        }
                    }

                    // 环境map里保存了invoker，但是invoker如果不在上游设置的范围内
                    if (!EnvUtils.checkInGrayEnv(envInfoList, envsInRouterRule)) {
                        notInEnvMappingInvokers.add(invoker);
                    }

                    // A host whose environments are all legacy canary entries also serves as a
                    // normal host when the rule does not cover every one of them. For example, a
                    // host tagged only canary "v2" with an empty rule list gives a count of 1
                    // equal to the list size, and [] does not contain v2, so the host is normal.
                    if (canaryTagCount == envInfoList.size() && !envsInRouterRule.containsAll(canaryTag)) {
                        // 如果全是灰度标并且当前请求不在灰度范围内
                        normalInvokers.add(invoker);
                    }

                } else {
                    normalInvokers.add(invoker);
                }

                // A result's tags become satisfied only when the host belongs to the result's app,
                // the result says it matched, and the host's environments fall within the rule
                // environments.
                for (CanaryMatchResult canaryMatchResult : canaryResultList) {
                    if (!envInfoList.isEmpty() && EnvUtils.checkInGrayEnv(envInfoList, envsInRouterRule) && appId.equals(canaryMatchResult.getAppId()) && canaryMatchResult.getMatched()) {
                        // 把Invoker标记的环境中上游命中匹配规则的环境放到满足的环境里
                        satisfiedEnvs.addAll(canaryMatchResult.getTag());
                    }
                }

                // A request tag satisfies an environment when the tag name equals the environment
                // tag exactly.
                if (!CollectionUtils.isEmpty(envInfoList) && !CollectionUtils.isEmpty(tagsList)) {
                    for (EnvInfo grayEnv : envInfoList) {
                        for (Tag tag : tagsList) {
                            // 通过tagName关联起来
                            if (tag.getName().equals(grayEnv.getTag())) {
                                satisfiedTagEnvs.add(grayEnv.getTag());
                            }
                        }
                    }
                }
            }

            // 普通机器归属于base环境
            if (envInvokersMapping.containsKey("_base")) {
                // Normal hosts are merged into the _base bucket, so if _base itself is satisfied,
                // the normal hosts become gray candidates too.
                envInvokersMapping.get("_base").addAll(normalInvokers);
            } else {
                envInvokersMapping.put("_base", normalInvokers);
            }

            // 选择灰度的机器
            Set<Invoker<T>> grayInvokers = new HashSet<>();
            // A satisfied environment with no bucket adds nothing, which can leave grayInvokers
            // empty even though satisfiedEnvs is not.
            if (!satisfiedEnvs.isEmpty()) {
                for (String satisfiedEnv : satisfiedEnvs) {
                    if (envInvokersMapping.containsKey(satisfiedEnv)) {
                        grayInvokers.addAll(envInvokersMapping.get(satisfiedEnv));
                    }
                }
            }

            // 选择带标签的灰度机器
            Set<Invoker<T>> grayInvokersWithTags = new HashSet<>();
            if (!satisfiedTagEnvs.isEmpty()) {
                for (String satisfiedTagEnv : satisfiedTagEnvs) {
                    if (envInvokersMapping.containsKey(satisfiedTagEnv)) {
                        grayInvokersWithTags.addAll(envInvokersMapping.get(satisfiedTagEnv));
                    }
                }
            }

            // The warning threshold is checked against costTime, but the logged figure is measured
            // again, so it can read slightly higher.
            long costTime = System.currentTimeMillis() - startTime;
            if (costTime >= CanaryConstants.WARN_TIME) {
                LOGGER.warn("route cost: " + (System.currentTimeMillis() - startTime) + " ms");
            }
            LOGGER.debug("route cost: " + (System.currentTimeMillis() - startTime) + " ms");


            /*
             * 打印机器标的信息
             */
            String method = invocation.getMethodName();
            for (String env : envInvokersMapping.keySet()) {
                Set<Invoker<T>> invokerSet = envInvokersMapping.get(env);
                StringBuilder stringBuilder = new StringBuilder("env: " + env);
                for (Invoker invoker : invokerSet) {
                    stringBuilder.append(invoker.getUrl().getHost() + " | ");
                }

                LOGGER.debug("[Dubbo] method " + method + " envInvokersMapping : " + stringBuilder.toString());
            }
            LOGGER.debug("[Dubbo] normalInvokers: " + getHostAndPortByInvoker(normalInvokers));
            LOGGER.debug("[Dubbo] satisfiedEnvs: " + satisfiedEnvs);
            LOGGER.debug("[Dubbo] satisfiedTagEnvs: " + satisfiedTagEnvs);
            LOGGER.debug("[Dubbo] notInEnvMappingInvokers: " + getHostAndPortByInvoker(notInEnvMappingInvokers));
            LOGGER.debug("[Dubbo] envsInRouterRule: " + envsInRouterRule);
            LOGGER.debug("[Dubbo] grayInvokers: " + getHostAndPortByInvoker(grayInvokers));
            LOGGER.debug("[Dubbo] grayInvokersWithTags: " + getHostAndPortByInvoker(grayInvokersWithTags));

            // 筛选路由
            if (!satisfiedTagEnvs.isEmpty() && !grayInvokersWithTags.isEmpty()) {
                LOGGER.debug("[Dubbo] return grayInvokersWithTags");
                return new ArrayList<>(grayInvokersWithTags);
            } else if (!satisfiedEnvs.isEmpty() && !grayInvokers.isEmpty()) {
                LOGGER.debug("[Dubbo] return grayInvokers");
                return new ArrayList<>(grayInvokers);
            } else if (!normalInvokers.isEmpty()) {
                LOGGER.debug("[Dubbo] return normalInvokers");
                return new ArrayList<>(normalInvokers);
            } else {
                LOGGER.debug("[Dubbo] return invokers");
                return invokers;
            }

        } catch (Throwable e) {
            // Logs the failure and degrades to no filtering rather than failing the RPC.
            LOGGER.error("SpelRouter runs failed: " + e.getMessage(), e);
            return invokers;
        }
    }

    @Override
    public int compareTo(Router o) {
        return 0;
    }


    /**
     * Builds a debug string such as "[h1:20880,h2:20881,]", with a trailing comma after every
     * entry, or "[]" when the collection is empty.
     */
    private <T> String getHostAndPortByInvoker(Collection<Invoker<T>> invokers) {
        StringBuilder sb = new StringBuilder("[");
        for (Invoker invoker : invokers) {
            sb.append(invoker.getUrl().getHost() + ":" + invoker.getUrl().getPort()+",");
        }
        sb.append("]");
        return sb.toString();
    }
}
