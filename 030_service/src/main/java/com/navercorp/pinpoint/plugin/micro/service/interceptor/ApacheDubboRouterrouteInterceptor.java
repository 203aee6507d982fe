/*
 * Applies canary routing rules to Dubbo calls before a router chain routes them, using the
 * consumer URL in args[0] and the RpcInvocation in args[1]. For each group of Dubbo argument
 * rules, it checks content rules first, by service key, method name and a SpEL expression over the
 * call's arguments. It draws percent rules from a shared Random only when no content rule in that
 * group matched. Every outcome is attached to the invocation as JSON, and the tags of matching
 * rules get priorities from the environment metadata of the chain's invokers. The resulting tag
 * set, or the one already in the trace baggage, is then kept in baggage depending on which has the
 * higher-priority first tag.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.canary.ArgumentItem;
import com.navercorp.pinpoint.bootstrap.microservice.canary.ArgumentRule;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryConstants;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryMatchResult;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryUtil;
import com.navercorp.pinpoint.bootstrap.microservice.canary.EnvInfo;
import com.navercorp.pinpoint.bootstrap.microservice.canary.Tag;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.rpc.Invoker;
import org.apache.dubbo.rpc.RpcInvocation;
import org.apache.dubbo.rpc.cluster.RouterChain;
import org.springframework.expression.Expression;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class ApacheDubboRouterrouteInterceptor implements AroundInterceptor {

    private final PLogger          LOGGER          = PLoggerFactory.getLogger(this.getClass());

    /**
     * Reflective handle to RouterChain's private invokers field, resolved lazily once; volatile so
     * the double-checked lock in before publishes it fully to other threads.
     */
    private volatile Field         invokersField;

    /**
     * Guards the one-time lookup of invokersField.
     */
    private final Object lock = new Object();

    /**
     * One SpEL parser shared by all calls; each rule's expression text is built and parsed again
     * on every evaluation.
     */
    private ExpressionParser parser = new SpelExpressionParser();

    /**
     * Source for percent rules, shared by all threads calling before; every draw is nextInt(100),
     * a value from 0 to 99.
     */
    private        Random          random;

    private TraceContext traceContext;

    public ApacheDubboRouterrouteInterceptor(TraceContext traceContext) {
        this.traceContext = traceContext;
        this.random = new Random();
    }

    @Override
    public void before(Object target, Object[] args) {
        // Rules are applied only inside an active trace, since the chosen tags are carried in its
        // baggage.
        Trace trace = traceContext.currentRawTraceObject();
        if (trace == null) {
            return;
        }

        if (!MicroServiceConfig.isCanaryEnable()) {
            return;
        }
        List<CanaryMatchResult> canaryResultList = new ArrayList<>();
        // These casts sit outside the try below, so arguments of another type throw out of the
        // hook instead of being logged.
        URL url = (URL) args[0];
        RpcInvocation invocation = (RpcInvocation) args[1];
        // Tags of matched rules, accumulated across every rule group.
        TreeSet<Tag> matchedTags = new TreeSet<Tag>();
        try {
            // Each map value is one group of rules; a content match suppresses percent draws only
            // within its own group.
            for (List<ArgumentRule> iterRules: CanaryConstants.getDubboArgsRules().values()) {
                List<ArgumentRule> rateRules = new ArrayList<>();
                List<ArgumentRule> contentRules = new ArrayList<>();
                for(int i = 0; i < iterRules.size(); i++) {
                    ArgumentRule argumentRule = iterRules.get(i);
                    // Trigger policy percent, in any letter case, marks a random-rate rule; every
                    // other policy is treated as a content rule.
                    if(argumentRule.getTriggerPolicy().equalsIgnoreCase("percent")) {
                        rateRules.add(argumentRule);
                    } else {
                        contentRules.add(argumentRule);
                    }
                }

                // when any content rule matches, percent rules are skipped
                boolean contentMatched = false;
                for (ArgumentRule argRule: contentRules) {
                    LOGGER.debug("[Dubbo] Content Rules: " + argRule);
                    boolean matchSuccess = false;
                    String serviceName = argRule.getServiceName();
                    String group = argRule.getGroup() == null ? "" : argRule.getGroup();
                    String version = argRule.getVersion() == null ? "" : argRule.getVersion();
                    // Both sides are compared as interface:version:group, with missing parts as
                    // empty strings; e.g. a rule for com.example.Foo with version 1.0 and no group
                    // matches only a URL whose key is com.example.Foo:1.0: with an absent or empty
                    // group.
                    String targetServiceName = url.getServiceInterface() + ":" + url.getParameter("version", "") + ":" + url.getParameter("group", "");
                    String ruleServiceName = serviceName + ":" + version + ":" + group;
                    LOGGER.debug("targetServiceName: " + targetServiceName + ", ruleServiceName: " + ruleServiceName);
                    if (targetServiceName.equals(ruleServiceName)) {
                        // A rule with neither method name nor parameter types matches every method
                        // of the service without evaluating any argument expression.
                        if (StringUtils.isEmpty(argRule.getMethodName())
                                && CollectionUtils.isEmpty(argRule.getParamTypes())) {
                            LOGGER.debug("rule methodName & param types are empty, match success");
                            matchSuccess = true;
                            contentMatched = true;
                        } else {
                            LOGGER.debug("target methodName: " + invocation.getMethodName() + ", rule methodName: " + argRule.getMethodName());
                            // The name also matches after dropping its first $, so a call named
                            // $invoke matches a rule naming invoke.
                            if (invocation.getMethodName().equals(argRule.getMethodName())
                                    || invocation.getMethodName().replaceFirst("\\$", "").equals(argRule.getMethodName())) {
                                if (buildSpelAndCheckGray(invocation, argRule)) {
                                    LOGGER.debug("spel match success");
                                    matchSuccess = true;
                                    contentMatched = true;
                                } else {
                                    LOGGER.debug("spel match fail");
                                }
                            }
                        }
                    }
                    // Every content rule adds one result entry, matched or not, under the rule's
                    // own tags.
                    handleResult(matchSuccess, argRule, canaryResultList, matchedTags);
                }

                if (contentMatched) {
                    random.nextInt(100);
                    continue;
                }

                for(ArgumentRule argumentRule: rateRules) {
                    LOGGER.debug("[Dubbo] Percent Rules: " + argumentRule);
                    int[] weights;
                    // Weights are the items' rates in list order.
                    if(argumentRule.getArgumentItems().size() > 1) {
                        weights = new int[argumentRule.getArgumentItems().size()];
                        int firstWeight = argumentRule.getArgumentItems().get(0).getRate();
                        weights[0] = firstWeight;
                        for(int start = 1; start < weights.length; start++) {
                            weights[start] = argumentRule.getArgumentItems().get(start).getRate();
                        }
                        // One item is picked by cumulative weight: with rates 30 and 70 and a draw
                        // of 45, 45-30=15 is not negative, then 15-70=-55 is, so the second item
                        // is chosen. A draw at least the sum of the rates picks no item and
                        // records no result.
                        int offset = random.nextInt(100);
                        for(int index = 0; index < weights.length; index++) {
                            offset = offset - weights[index];
                            if(offset < 0) {
                                // The result tags here are the chosen item's operator string, not
                                // the rule's tags.
                                handleResult(true, argumentRule, canaryResultList, matchedTags, Arrays.asList(argumentRule.getArgumentItems().get(index).getOperator()));
                                break;
                            }
                        }
                    } else {
                        // A single item matches with its rate as a percentage: a rate of 20
                        // matches draws 0 to 19, 20 of the 100 values.
                        boolean matchSuccess = random.nextInt(100) - argumentRule.getArgumentItems().get(0).getRate() < 0;
                        handleResult(matchSuccess, argumentRule, canaryResultList, matchedTags);
                    }
                }
            }
            LOGGER.debug("[Dubbo] set canaryResultList: " + canaryResultList);
            // Written before the invoker lookup, so the results stay attached even when that
            // lookup fails and the method returns early.
            invocation.setAttachment("__microservice_match_result__", CanaryUtil.toJSONString(canaryResultList));
            LOGGER.debug("[Dubbo] matchedTags: " + matchedTags);
            if (!matchedTags.isEmpty()) {
                List<Invoker> invokerList = null;
                try {
                    // Only the first caller resolves and opens the field under the lock; later
                    // calls skip the lock.
                    if (invokersField == null) {
                        synchronized (lock) {
                            if(invokersField == null) {
                                invokersField = RouterChain.class.getDeclaredField("invokers");
                                invokersField.setAccessible(true);
                            }
                        }
                    }
                    // target is the RouterChain whose route call is intercepted; its invokers list
                    // holds the candidate providers.
                    invokerList = (List<Invoker>) invokersField.get(target);
                } catch (Exception e) {
                    LOGGER.error("get invokerList error: " + e.getMessage(), e);
                    return;
                }
                for (Invoker invoker: invokerList) {
                    List<EnvInfo> envInfoList = new ArrayList<>();
                    // A provider can declare environments through an old deploy-version parameter,
                    // taken as tag canary at priority -99, and through a JSON list of EnvInfo
                    // entries.
                    String oldAgentEnv = invoker.getUrl().getParameter("__micro.service.deploy.version__");
                    if (!StringUtils.isEmpty(oldAgentEnv)) {
                        envInfoList.add(new EnvInfo(oldAgentEnv, -99, "edas-canary", "canary"));
                    }
                    String grayEnvs = invoker.getUrl().getParameter("__micro.service.env__");
                    if (!StringUtils.isEmpty(grayEnvs)) {
                        envInfoList.addAll(CanaryUtil.parseArray(grayEnvs, EnvInfo.class));
                    }
                    for (EnvInfo grayEnv : envInfoList) {
                        if (CanaryUtil.ignoreTag(grayEnv)) {
                            continue;
                        }
                        // A matched tag takes the priority of any provider environment with the
                        // same tag name; when several providers carry that tag, the last one
                        // visited sets the value.
                        for (Tag matchedTag: matchedTags) {
                            if (grayEnv.getTag().equals(matchedTag.getName())) {
                                matchedTag.setPriority(grayEnv.getPriority());
                            }
                        }
                    }
                }
            }

            // A TreeSet orders elements only when they are inserted, so after priorities were
            // changed in place the set is rebuilt to order by the current values.
            matchedTags = new TreeSet<Tag>(new ArrayList<Tag>(matchedTags));
            String traceId = trace.getTraceId().getEagleEyeTraceId();
            LOGGER.debug("[Dubbo] traceId: " + traceId + " method " + invocation.getMethodName() + " interface " + url.getServiceInterface());
            // Baggage may already hold a JSON tag list stored earlier in this trace.
            String oldTagList = trace.getTraceId().baggageItems().get("__microservice_tag__");
            LOGGER.debug("[Dubbo] oldTagList: " + oldTagList);
            if (!StringUtils.isEmpty(oldTagList)) {
                TreeSet<Tag> tagSet = new TreeSet<Tag>(CanaryUtil.parseArray(oldTagList, Tag.class));
                if (!matchedTags.isEmpty()) {
                    // The existing list is kept only when its first tag's priority is greater than
                    // that of the new first tag; on equal priority the new matches replace it.
                    if (tagSet.first().getPriority() > matchedTags.first().getPriority()) {
                        trace.getTraceId().baggageItems().put("__microservice_tag__", CanaryUtil.toJSONString(tagSet));
                        LOGGER.debug("[Dubbo] put tagSet: " + tagSet);
                    } else {
                        trace.getTraceId().baggageItems().put("__microservice_tag__", CanaryUtil.toJSONString(matchedTags));
                        LOGGER.debug("[Dubbo] put matchedTags1: " + matchedTags);
                        LOGGER.debug("[Dubbo] put matchedTags1: " + matchedTags);
                    }
                } else {
                    // With no new matches, the existing tag list is passed on in the invocation's
                    // attachments and baggage is left as it is.
                    invocation.getAttachments().put("__microservice_tag__", oldTagList);
                    LOGGER.debug("[Dubbo] put oldTagList: " + oldTagList);
                }
            } else {
                if (!matchedTags.isEmpty()) {
                    // With no earlier list, the new matches become the tag list; nothing is
                    // written when none matched.
                    trace.getTraceId().baggageItems().put("__microservice_tag__", CanaryUtil.toJSONString(matchedTags));
                    LOGGER.debug("[Dubbo] put matchedTags2: " + matchedTags);
                }
            }
        } catch(Exception e) {
            // An exception from any rule, including SpEL parse or evaluation errors, ends the
            // whole pass here, so later rules are not checked and the call proceeds.
            LOGGER.error("Apache Dubbo Tag Error: " + e.getMessage(), e);
        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {

    }

    // build spel expr. then check red or gray
    private boolean buildSpelAndCheckGray(RpcInvocation invocation, ArgumentRule rule) throws Exception {
        // Joins one boolean SpEL clause per argument item with the rule's condition, then
        // evaluates it with the invocation as root object, so arguments[i] reads the call's
        // argument array.
        StringBuilder exprStr = new StringBuilder();

        // set arguments value
        StandardEvaluationContext context = new StandardEvaluationContext(invocation);
        // These become #parseDouble and #getHash inside the expression.
        context.registerFunction("parseDouble", Double.class.getDeclaredMethod("parseDouble", String.class));
        context.registerFunction("getHash", CanaryUtil.class.getDeclaredMethod("getHash", Object.class));

        ArgumentItem item;
        for (int index = 0; index < rule.getArgumentItems().size(); index++) {
            item = rule.getArgumentItems().get(index);
            // A list item tests membership: names a and b on argument 0 give
            // {'a','b'}.contains(arguments[0]).toString(); an item expr, when present, is appended
            // right after the argument reference.
            if (item.getOperator().equals("list")) {
                StringBuilder conditionSb = new StringBuilder();
                conditionSb.append("{");
                for(String whiteName: item.getNameList()){
                    conditionSb.append("'").append(whiteName).append("'");
                    conditionSb.append(",");
                }
                String conditionResult = conditionSb.substring(0, conditionSb.length() - 1) + "}";
                exprStr.append(conditionResult + ".contains(arguments[" + item.getIndex() + "]" + (StringUtils.isEmpty(item.getExpr())?"":item.getExpr()) + ").toString()");
            } else if(item.getOperator().equals("rawvalue")) {
                // Ordering conditions compare numerically through #parseDouble, e.g.
                // #parseDouble(arguments[1])>10; other conditions compare the argument's string
                // form with the datum as a quoted string.
                if(Arrays.asList(">", "<", ">=", "<=").contains(item.getCond())) {
                    exprStr.append("#parseDouble(arguments[" + item.getIndex() + "]" +  (StringUtils.isEmpty(item.getExpr())?"":item.getExpr()) + ")" + item.getCond() + "" + item.getDatum() + "");
                } else {
                    exprStr.append("arguments[" + item.getIndex() + "]" + (StringUtils.isEmpty(item.getExpr())?"":item.getExpr()) + ".toString()" + item.getCond() + "'" + item.getDatum() + "'");
                }
            } else if(item.getOperator().equals("mod")) {
                // e.g. divisor 10, cond == and remainder 3 give arguments[0] % 10==3.
                exprStr.append("arguments[" + item.getIndex() + "]" + (StringUtils.isEmpty(item.getExpr())?"":item.getExpr()) + " % " + item.getDivisor() + item.getCond() + "" + item.getRemainder() + "");
            } else if(item.getOperator().equals("deterministic_proportional_steaming_division")){
                // Hash split: the argument's getHash value modulo the divisor is compared with <=
                // remainder, so the outcome depends only on that hash.
                exprStr.append("#getHash(arguments[" + item.getIndex() + "]) % " + item.getDivisor() + " <= " + item.getRemainder());
            }
            // The condition goes only between items, e.g. two items joined with and give A and B.
            if(index != rule.getArgumentItems().size() - 1) {
                exprStr.append(" " + rule.getCondition() + " ");
            }
        }
        LOGGER.debug("Dubbo Router Expr: " + exprStr);

        String exprResult = exprStr.toString();
        if (invocation.getMethodName().startsWith("$")) {
            // For generic "$" calls the real arguments sit in arguments[2]. Every "arguments["
            // in the expression is rewritten.
            exprResult = exprResult.replaceAll("arguments\\[", "arguments[2][");
        }

        Expression expr = parser.parseExpression(exprResult);
        // Parse or evaluation errors propagate to before, where the outer catch ends the rule
        // pass.
        return expr.getValue(context, Boolean.class);
    }

    private void handleResult(boolean matchSuccess,
                         ArgumentRule argRule,
                         List<CanaryMatchResult> canaryResultList,
                         TreeSet<Tag> matchedTags) {
        // Records the outcome under the rule's own tags.
        handleResult(matchSuccess, argRule, canaryResultList, matchedTags, argRule.getTags());
    }

    private void handleResult(boolean matchSuccess,
                                ArgumentRule argRule,
                                List<CanaryMatchResult> canaryResultList,
                                TreeSet<Tag> matchedTags,
                                List<String> tags) {
        // Each call appends exactly one CanaryMatchResult; only a match carries the rule's carry
        // data, and only when it is not null.
        if (!matchSuccess) {
            canaryResultList.add(new CanaryMatchResult(argRule.getAppId(), tags, false));
        } else {
            if (argRule.getCarryData() != null) {
                canaryResultList.add(new CanaryMatchResult(argRule.getAppId(), tags, true, argRule.getCarryData()));
            } else {
                canaryResultList.add(new CanaryMatchResult(argRule.getAppId(), tags, true));
            }
            // Tags enter matchedTags only when carry data is Boolean TRUE; a match with other or
            // null carry data is reported in the results but adds no tags.
            if (Boolean.TRUE.equals(argRule.getCarryData())) {
                for (String matchResultTag: tags) {
                    matchedTags.add(new Tag(matchResultTag));
                }
            }
        }
    }

}
