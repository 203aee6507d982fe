/*
 * Matches the value returned by the intercepted Spring MVC method, converted to JSON, against the
 * body items of the HTTP canary rules, and records the winning tag in the current trace's baggage.
 * after() first keeps the rules with at least one body item, then collects one result for each
 * matching body item, sorts the results by priority, and writes the first result's first tag under
 * __microservice_tag__ together with a "cs" entry. It returns early and changes nothing when there
 * is no trace, canary is off, no body rule exists or the conversion to JSON fails.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryConstants;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryMatchResult;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryUtil;
import com.navercorp.pinpoint.bootstrap.microservice.canary.RestItem;
import com.navercorp.pinpoint.bootstrap.microservice.canary.RestRule;
import com.navercorp.pinpoint.bootstrap.microservice.canary.Tag;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SpringMVCRequestBodyInterceptor implements AroundInterceptor {
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    private TraceContext traceContext;

    public SpringMVCRequestBodyInterceptor(TraceContext traceContext) {
        this.traceContext = traceContext;
    }

    @Override
    public void before(Object target, Object[] args) {

    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        // The raw trace is fetched; without one there is no baggage to write into, so nothing is
        // matched.
        Trace trace = traceContext.currentRawTraceObject();
        if (trace == null) {
            return;
        }

        if (!MicroServiceConfig.isCanaryEnable()) {
            return;
        }

        List<RestRule> allHttpRules = CanaryConstants.getHTTPRules();
        if (allHttpRules == null || allHttpRules.isEmpty()) {
            return; // HTTP 无规则，退出
        }

        List<RestRule> bodyRules = new ArrayList<>();

        // A rule qualifies if any of its items is of type body. After that, only the body items of
        // the rule are looked up in the body.
        for (RestRule restRule : allHttpRules) {
            for (RestItem restItem : restRule.getRestItems()) {
                if (restItem.getType().toLowerCase().equals("body")) {
                    // 是 BODY 规则
                    bodyRules.add(restRule);
                    break;
                }
            }
        }

        if (bodyRules.isEmpty()) {
            LOGGER.debug("[SC] body match failed");
            return;
        }

        String bodyJson = null;
        try {
            // Only a RuntimeException from the conversion is caught, and it ends the method with
            // nothing written.
            bodyJson = CanaryUtil.toJSONString(result);
            LOGGER.debug("[SC] body content: " + bodyJson);
        } catch (RuntimeException e) {
            LOGGER.error("body parse error: " + result);
            return;
        }

        List<CanaryMatchResult> matchedResult = new ArrayList<>();

        for (RestRule restRule : bodyRules) {
            // A rule with two matching body items adds two results, each carrying the rule's
            // priority.
            for (RestItem item : restRule.getRestItems()) {
                if (!"body".equalsIgnoreCase(item.getType())) {
                    continue;
                }
                String indicator = item.getName();
                if (indicator == null) {
                    continue;
                }
                // An item whose indicator finds no value in the body is skipped, so it neither
                // matches nor blocks the rule.
                String value = CanaryUtil.getBodyValueByIndicator(bodyJson, indicator);
                if (value == null) {
                    continue;
                }
                if (CanaryUtil.paramMatch(item, value)) {
                    matchedResult.add(new CanaryMatchResult(restRule.getAppId(), restRule.getTags(), true, true, restRule.getPriority()));
                }
            }
        }

        if (!matchedResult.isEmpty()) {
            LOGGER.debug("[SC] body match success");
            // After the ascending sort the lowest priority number comes first and wins; on ties
            // Collections.sort is stable, so the earlier rule stays first.
            Collections.sort(matchedResult, new Comparator<CanaryMatchResult>() {
                @Override
                public int compare(CanaryMatchResult o1, CanaryMatchResult o2) {
                    return o1.getPriority() - o2.getPriority();//升序
                }
            });

            List<Tag> tagList = new ArrayList<>();
            String tagVal = matchedResult.get(0).getTag().get(0);
            Tag tag = new Tag(tagVal);
            tag.setPriority(matchedResult.get(0).getPriority());
            tagList.add(tag);
            if (trace.getTraceId().baggageItems().containsKey("__microservice_tag__")) {
                // 已有标签的优先级数值更大时覆盖
                String tagsJson = trace.getTraceId().baggageItems().get("__microservice_tag__");
                List<Tag> existsTagList = CanaryUtil.parseArray(tagsJson, Tag.class);
                // Only the first stored tag's priority is compared. Example: stored priority 5 and
                // new 2 replaces the stored entries; stored 2 and new 5, or equal values, leave
                // both entries as they are.
                if (existsTagList.get(0).getPriority() > matchedResult.get(0).getPriority()) {
                    trace.getTraceId().baggageItems()
                            .put("__microservice_tag__", CanaryUtil.toJSONString(tagList));
                    trace.getTraceId().baggageItems().put("cs", tagVal + "(DEFAULT)");
                }
            } else {
                trace.getTraceId().baggageItems().put("__microservice_tag__",
                        CanaryUtil.toJSONString(tagList));
                // When no tag was stored yet, the tag is written and "cs" gets noLabel(DEFAULT)
                // rather than the tag value.
                trace.getTraceId().baggageItems().put("cs", "noLabel(DEFAULT)");

            }
        }
    }
}
