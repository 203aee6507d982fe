/*
 * Narrows the provider invokers of a Dubbo call to one canary group, using request tags and
 * per-app match results carried as invocation attachments. route reads the request's tags and the
 * match results, then sorts each invoker into buckets keyed by the env tags found in its URL
 * parameters. It returns the first non-empty choice among tag-matched buckets, matched canary
 * buckets and the base group. Early exits, a missing match result, an empty base group and any
 * throwable all return the caller's list unchanged. Apart from registering provider app ids with
 * CanaryConstants, each call works only on collections it creates itself.
 */
package com.navercorp.pinpoint.plugin.micro.service.gray.dubbo.alibaba;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcException;
import com.alibaba.dubbo.rpc.cluster.Router;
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
import java.util.Random;
import java.util.Set;

import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;

/**
 * ①先根据入参中的gray标，路由到对应的灰度环境 ②没有打灰度标的调用，调用标签是"_base"组
 * （比如：应用上配置了灰度环境1、灰度环境2，那么他没有一个base组，但是用户打了_base的灰度标，也能打到到对应的灰度环境上），
 * 所以这里需要把这种标的调用路由到第一步标识为"_base"的机器上，相当于这些机器默认属于一个base组。
 * ③否则，直接把流量打到base组机器上。
 */
public class SpelRouter implements Router {
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());
    private ExpressionParser parser;
    private Random random;

    public SpelRouter() {
        this.parser = new SpelExpressionParser();
        this.random = new Random();
    }

    public URL getUrl() {
        return null;
    }

    @Override
    public <T> List<Invoker<T>> route(List<Invoker<T>> invokers, URL url, Invocation invocation) throws RpcException {
        // On every routing path the result is a new ArrayList built from a HashSet, so the input
        // order of invokers is not kept. Only the fall-back paths return the caller's own list.
        try {
            // The degrade switch and a disabled canary both bypass routing and return the caller's
            // list as is. The empty check keeps the loops below from running when there are no
            // providers.
            if (DegradeCenter.degradeGray()) {
                return invokers;
            }

            if (!MicroServiceConfig.isCanaryEnable()) {
                return invokers;
            }

            if (CollectionUtils.isEmpty(invokers)) {
                return invokers;
            }

            // Request tags are looked up in three places, and the first non-empty one wins: the
            // __microservice_tag__ entry inside the EAGLEEYE_USERDATA attachment, then the
            // baggage-prefixed attachment, then the plain attachment.
            Set<Tag> tagsList = new HashSet<Tag>();
            String userData = invocation.getAttachment(Header.EAGLEEYE_USERDATA.toString());
            if (!StringUtils.isEmpty(userData)) {
                // userData holds key=value pairs joined by '&'. For example,
                // "a=1&__microservice_tag__=X" parses X, the text after the first '=' of the
                // second entry. Entries without '=' are skipped, and only the first matching entry
                // is parsed.
                String[] entries = userData.split("&");
                for (String entry : entries) {
                    int index = entry.indexOf("=");
                    if (index > -1 && entry.substring(0, index).equals("__microservice_tag__")) {
                        tagsList = new HashSet(CanaryUtil.parseArray(entry.substring(index + 1), Tag.class));
                        break;
                    }
                }
            }

            if (tagsList.isEmpty() && !StringUtils.isEmpty(invocation.getAttachments().get("baggage-__microservice_tag__"))) {
                tagsList = new HashSet(CanaryUtil.parseArray(invocation.getAttachments().get("baggage-__microservice_tag__"), Tag.class));
            }

            if (tagsList.isEmpty() && !StringUtils.isEmpty(invocation.getAttachments().get("__microservice_tag__"))) {
                tagsList = new HashSet(CanaryUtil.parseArray(invocation.getAttachments().get("__microservice_tag__"), Tag.class));
                // Only the plain attachment is removed from the attachment map after reading. The
                // user-data and baggage sources are left in place.
                invocation.getAttachments().remove("__microservice_tag__");
            }

            // startTime covers only the bucketing work below. The tag parsing above is not timed.
            long startTime = System.currentTimeMillis();
            // 设置缓存
            for (Invoker invoker : invokers) {
                // Every provider app id seen on this call is registered with CanaryConstants
                // before any match result is looked at.
                if (invoker.getUrl().hasParameter("__micro.service.app.id__")) {
                    String appId = invoker.getUrl().getParameter("__micro.service.app.id__");
                    if (!StringUtils.isEmpty(appId)) {
                        CanaryConstants.putAppId(appId);
                    }
                }
            }
            // all normal invokers, include those of base env.
            Set<Invoker<T>> normalInvokers = new HashSet<Invoker<T>>();
            List<Invoker<T>> notInEnvMappingInvokers = new ArrayList<Invoker<T>>();
            // envs satisfied
            Set<String> satisfiedEnvs = new HashSet<String>();
            // 无应用标的请求。
            Set<String> satisfiedTagEnvs = new HashSet<String>();
            // mapping of env and invokers
            Map<String, Set<Invoker<T>>> envInvokersMapping = new HashMap<String, Set<Invoker<T>>>();
            // Holds the tags of every match result whose app id belongs to some invoker, added
            // once per such invoker, so it can contain duplicates. For example, three invokers of
            // app A and a result for A with tags [g1] give [g1, g1, g1].
            List<String> envsInRouterRule = new ArrayList<String>();
            List<CanaryMatchResult> canaryResultList = CanaryUtil.parseArray(invocation.getAttachment("__microservice_match_result__"), CanaryMatchResult.class);
            // The match-result attachment is consumed here: it is read, then removed from the
            // attachment map.
            invocation.getAttachments().remove("__microservice_match_result__");
            LOGGER.debug("[Dubbo] get canaryResultList: " + canaryResultList);
            // Without match results there is nothing to compare invoker envs against, so every
            // invoker stays eligible.
            if(canaryResultList == null) {
                LOGGER.debug("canaryResultList is null, return all invokers");
                return invokers;
            }
            if (canaryResultList != null) {
                for (CanaryMatchResult canaryMatchResult : canaryResultList) {
                    for (Invoker invoker : invokers) {
                        String appId = invoker.getUrl().getParameter("__micro.service.app.id__");
                        if (canaryMatchResult.getAppId().equals(appId)) {
                            // 获取到命中标
                            envsInRouterRule.addAll(canaryMatchResult.getTag());
                        }
                    }
                }
            }
            // Each invoker's env list is built from an old-agent deploy-version entry, if present,
            // followed by the entries parsed from __micro.service.env__. An invoker with neither
            // gets one default entry tagged _base, so envInfoList is never empty past this point.
            for (Invoker invoker : invokers) {
                List<EnvInfo> envInfoList = new ArrayList<EnvInfo>();
                String oldAgentEnv = invoker.getUrl().getParameter("__micro.service.deploy.version__");
                // edas 添加老版本agent的灰度信息。
                if (!StringUtils.isEmpty(oldAgentEnv)) {
                    envInfoList.add(new EnvInfo(oldAgentEnv, -99, "edas-canary", "canary"));
                }
                String grayEnvs = invoker.getUrl().getParameter("__micro.service.env__");
                if (!StringUtils.isEmpty(grayEnvs)) {
                    envInfoList.addAll(CanaryUtil.parseArray(grayEnvs, EnvInfo.class));
                }
                String appId = invoker.getUrl().getParameter("__micro.service.app.id__");
                if (envInfoList.isEmpty()) {
                    envInfoList.add(new EnvInfo("_base", -99, "default-tag", "tag"));
                }
                // appId为空，正常流量负载均衡
                if (StringUtils.isEmpty(appId)) {
                    // Invokers without an app id join the base group. The continue skips the
                    // satisfied-env checks below, which call appId.equals and so need a non-null
                    // app id.
                    normalInvokers.add(invoker);
                    continue;
                } else if (!StringUtils.isEmpty(appId) && envInfoList.size() == 1 && CanaryUtil.ignoreTag(envInfoList.get(0))) {
                // appId不为空，但是没有设置灰度标
                // base环境负载均衡
                    normalInvokers.add(invoker);
                } else if (!envInfoList.isEmpty() && !StringUtils.isEmpty(appId)) {
                    // canaryTagCount and canaryTag track this invoker's old-agent entries, so the
                    // code below can tell whether every entry came from the deploy-version
                    // parameter.
                    int canaryTagCount = 0;
                    Set<String> canaryTag = new HashSet<String>();
                    for (EnvInfo grayEnv : envInfoList) {
                        // 灰度组
                        if (grayEnv.getTag().equals("_base")) {
                            // A _base entry puts the invoker in the base group and still falls
                            // through to the mapping step, so the invoker also lands in the _base
                            // bucket.
                            normalInvokers.add(invoker);
                        } else if (grayEnv.getDesc().equals("edas-canary") && grayEnv.getType().equals("canary")) {
                            // 如果全部是老版本的agent，包括打标的灰度机器，那么走默认appId下所有机器的负载均衡。
                            canaryTag.add(grayEnv.getTag());
                            // Old-agent entries are counted and mapped even when ignoreTag would
                            // accept them, because this branch is tested first.
                            canaryTagCount ++;
                        } else if (CanaryUtil.ignoreTag(grayEnv)) {
                            // Entries accepted by ignoreTag get no bucket.
                            continue;
                        }

                        // Buckets are keyed by env tag, so an invoker that lists several tags sits
                        // in several buckets.
                        if (!envInvokersMapping.containsKey(grayEnv.getTag())) {
                            Set<Invoker<T>> gs = new HashSet<Invoker<T>>();
                            gs.add(invoker);
                            envInvokersMapping.put(grayEnv.getTag(), gs);
                        } else {
                            envInvokersMapping.get(grayEnv.getTag()).add(invoker);
                        }
                    }
                    // 不在灰度标内的invoker
                    if (!EnvUtils.checkInGrayEnv(envInfoList, envsInRouterRule)) {
                        // These invokers are reported only in the debug output further down.
                        notInEnvMappingInvokers.add(invoker);
                    }

                    // 全是edas-canary，并且没命中灰度分组，则进入正常组。
                    if (canaryTagCount == envInfoList.size() && !envsInRouterRule.containsAll(canaryTag)) {
                        // An invoker whose entries are all old-agent ones falls back to the base
                        // group when the rule tags miss any of them. For example, an env list [v2]
                        // with rule tags [v1] sends it to the base group, while rule tags [v2]
                        // leave it only in bucket v2.
                        normalInvokers.add(invoker);
                    }
                } else {
                    // 异常情况下，所有未识别的归入base环境
                    normalInvokers.add(invoker);
                }

                // 满足的灰度环境是其中之一
                for (CanaryMatchResult canaryMatchResult : canaryResultList) {
                    // A match result counts for this invoker only if the invoker has the same app
                    // id, is in a rule env according to checkInGrayEnv, and the result reports
                    // matched. The result's tags then become satisfied envs.
                    if (!envInfoList.isEmpty() && EnvUtils.checkInGrayEnv(envInfoList, envsInRouterRule) && appId.equals(canaryMatchResult.getAppId())) {
                        if (canaryMatchResult.getMatched()) {
                            satisfiedEnvs.addAll(canaryMatchResult.getTag());
                        }
                    }
                }

                // 无应用灰度标的调用，需要走自定义标组的机器
                if (!CollectionUtils.isEmpty(envInfoList) && !CollectionUtils.isEmpty(tagsList)) {
                    // Request tags are compared by name with each env tag of the invoker. For
                    // example, a request tag region1 and an invoker env tag region1 make region1
                    // tag-matched. The default _base entry takes part too, so a request tagged
                    // _base selects the _base bucket.
                    for (EnvInfo grayEnv : envInfoList) {
                        for (Tag tag : tagsList) {
                            if (tag.getName().equals(grayEnv.getTag())) {
                                satisfiedTagEnvs.add(grayEnv.getTag());
                            }
                        }
                    }
                }
            }
            // 把base组添加进去。
            if (envInvokersMapping.containsKey("_base")) {
                // The _base bucket is merged with the whole base group. A request tagged _base
                // therefore reaches both the invokers tagged _base explicitly and those that fell
                // into the base group.
                envInvokersMapping.get("_base").addAll(normalInvokers);
            } else {
                envInvokersMapping.put("_base", normalInvokers);
            }
            // 灰度的组，比如：canary:dubbo1-v001,dubbo2-v001
            Set<Invoker<T>> grayInvokers = new HashSet<Invoker<T>>();
            // Unions the buckets of every satisfied env. A satisfied tag with no bucket adds
            // nothing.
            if (!satisfiedEnvs.isEmpty()) {
                for (String satisfiedEnv : satisfiedEnvs) {
                    if (envInvokersMapping.containsKey(satisfiedEnv)) {
                        grayInvokers.addAll(envInvokersMapping.get(satisfiedEnv));
                    }
                }
            }
            // 自定义标走的组，比如：region:dubbo1
            Set<Invoker<T>> grayInvokersWithTags = new HashSet<Invoker<T>>();
            // Same union as above, for the request-tag matches.
            if (!satisfiedTagEnvs.isEmpty()) {
                for (String satisfiedTagEnv : satisfiedTagEnvs) {
                    if (envInvokersMapping.containsKey(satisfiedTagEnv)) {
                        grayInvokersWithTags.addAll(envInvokersMapping.get(satisfiedTagEnv));
                    }
                }
            }
            long costTime = System.currentTimeMillis() - startTime;
            if (costTime >= CanaryConstants.WARN_TIME) {
                // The clock is read again here, so the logged figure can be slightly larger than
                // the value that was compared.
                LOGGER.warn("route cost: " + (System.currentTimeMillis() - startTime) + " ms");
            }

            LOGGER.debug("route cost: " + (System.currentTimeMillis() - startTime) + " ms");
            LOGGER.debug("[Dubbo] normalInvokers: " + getHostAndPortByInvoker(normalInvokers));
            LOGGER.debug("[Dubbo] satisfiedEnvs: " + satisfiedEnvs);
            LOGGER.debug("[Dubbo] satisfiedTagEnvs: " + satisfiedTagEnvs);
            LOGGER.debug("[Dubbo] notInEnvMappingInvokers: " + getHostAndPortByInvoker(notInEnvMappingInvokers));
            LOGGER.debug("[Dubbo] envsInRouterRule: " + envsInRouterRule);
            LOGGER.debug("[Dubbo] grayInvokers: " + getHostAndPortByInvoker(grayInvokers));
            LOGGER.debug("[Dubbo] grayInvokersWithTags: " + getHostAndPortByInvoker(grayInvokersWithTags));

            // 优先选择自定义标组
            if (!satisfiedTagEnvs.isEmpty() && !grayInvokersWithTags.isEmpty()) {
                // The choice order is tag-matched buckets, then matched canary buckets, then the
                // base group. A non-empty satisfied set whose buckets yield no invoker falls
                // through to the next choice.
                return new ArrayList(grayInvokersWithTags);
            } else if (!satisfiedEnvs.isEmpty() && !grayInvokers.isEmpty()) {
                return new ArrayList(grayInvokers);
            } else if (normalInvokers.isEmpty()) {
                // No base-group invoker means every provider sits in some gray env. In that case
                // the whole input list is returned rather than an empty one.
                return invokers;
            } else {
                return new ArrayList(normalInvokers);
            }
        } catch (Throwable e) { // 所有异常都catch住，不影响正常dubbo调用
            // Any throwable, including failures while parsing attachments or URL parameters, is
            // logged, and routing falls back to the full list so the call still proceeds.
            LOGGER.error("SpelRouter runs failed: " + e.getMessage(), e);
            return invokers;
        }
    }

    public int getPriority() {
        return 1;
    }

    @Override
    public int compareTo(Router o) {
        return 0;
    }

    /**
     * Formats invokers as host:port items for the debug lines, each followed by a comma. For
     * example, two invokers give "[h1:20880,h2:20880,]".
     */
    private <T> String getHostAndPortByInvoker(Collection<Invoker<T>> invokers) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (Invoker invoker : invokers) {
            sb.append(invoker.getUrl().getHost() + ":" + invoker.getUrl().getPort() + ",");
        }
        sb.append(']');

        return sb.toString();
    }
}
