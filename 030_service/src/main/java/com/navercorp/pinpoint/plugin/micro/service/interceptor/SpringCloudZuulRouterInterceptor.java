/*
 * Decides, before a Zuul route is forwarded through Ribbon, which canary rules the request
 * satisfies, and leaves the outcome for other code in the same interceptor scope. before() casts
 * the first argument to a RibbonCommandContext and walks every rule list in
 * CanaryConstants.REST_RULES. A rule either fires at random by a percentage or compares request
 * params, cookies and headers with its items. Each rule checked adds one CanaryMatchResult,
 * matched or not, and the whole list becomes the attachment of the scope's current invocation.
 * Nothing is attached when canary is disabled or no rules exist.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScope;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScopeInvocation;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryConstants;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryMatchResult;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryUtil;
import com.navercorp.pinpoint.bootstrap.microservice.canary.RestItem;
import com.navercorp.pinpoint.bootstrap.microservice.canary.RestRule;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.springframework.cloud.netflix.ribbon.support.RibbonCommandContext;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class SpringCloudZuulRouterInterceptor implements AroundInterceptor {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    /**
     * Scope whose current invocation receives the match results; code sharing this scope reads
     * them back from there.
     */
    private InterceptorScope interceptorScope;
    private Random random = new Random();

    public SpringCloudZuulRouterInterceptor(InterceptorScope interceptorScope) {
        this.interceptorScope = interceptorScope;
    }

    @Override
    public void before(Object target, Object[] args) {
        // All the work happens here, before the intercepted call, so the results are already
        // attached when that call runs.
        canaryMatch(target, args);
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {

    }

    private void canaryMatch(Object target, Object[] args) {
        if (!MicroServiceConfig.isCanaryEnable()) {
            return;
        }

        // With no rules the method returns before touching the scope, so no attachment is set for
        // this invocation, not even an empty list.
        if (CanaryConstants.REST_RULES.size() == 0) {
            return;
        }
        // Precondition: the first argument must be a RibbonCommandContext; anything else throws
        // ClassCastException here, outside the try block.
        RibbonCommandContext context = (RibbonCommandContext) args[0];

        // Taken once, so every cost logged below is the running total since this point across all
        // rules checked so far, not the time of one rule.
        long startTime = System.currentTimeMillis();

        String path = context.getUri();
        List<CanaryMatchResult> resultList = new ArrayList<>();
        try {
            LOGGER.debug("Zuul Query: " + context.getParams());
            LOGGER.debug("Zuul Headers: " + context.getHeaders());

            // Each rule is checked on its own; one rule matching does not stop the check of the
            // rules after it.
            for (List<RestRule> restRules : CanaryConstants.REST_RULES.values()) {
                for (RestRule restRule : restRules) {
                    boolean matchSuccess = false;

                    // 比例
                    if (restRule.getTriggerPolicy().equals("percent")) {
                        LOGGER.debug("Zuul Condition is Percent and rate is " + restRule.getRestItems().get(0).getRate());

                        // nextInt(100) gives 0 to 99, so the draw is 1 to 100 and the rule fires
                        // with a chance of rate percent: rate 30 fires on draws 1 to 30, rate 0
                        // never fires and rate 100 always does. Only the first item's rate is
                        // used.
                        matchSuccess = 1 + random.nextInt(100) <= restRule.getRestItems().get(0).getRate();

                    } else {
                        LOGGER.debug("Zuul Condition is Content, now start to check");

                        LOGGER.debug("Zuul rule path: " + restRule.getPath() + ", request path: " + path);

                        // 规则路径为空或与请求路径相等时才进行内容匹配
                        if (StringUtils.isEmpty(restRule.getPath()) || path.equals(restRule.getPath())) {

                            // 有多个规则设置
                            int matchCount = 0;

                            // Each item adds at most one to matchCount, so the count never exceeds
                            // the number of items; an item of any other type adds nothing and can
                            // only make an AND rule fail.
                            for (int index = 0; index < restRule.getRestItems().size(); index++) {
                                RestItem item = restRule.getRestItems().get(index);
                                LOGGER.debug("Zuul start to compare item[" + index + "]: " + item);

                                // 判断是否参数匹配
                                if ("param".equals(item.getType().toLowerCase())
                                        && !CollectionUtils.isEmpty(context.getParams())) {
                                    LOGGER.debug("Zuul item[" + index + "] is " + item.getType().toLowerCase() + ", keyValuePair: " + context.getParams());

                                    // Param names are compared exactly, case included, and only
                                    // the first value of a repeated parameter is checked.
                                    for (String key : context.getParams().keySet()) {
                                        if (item.getName().equals(key)) {
                                            if (CanaryUtil.paramMatch(item, context.getParams().getFirst(key))) {
                                                matchCount++;
                                            }
                                        }
                                    }
                                }
                                // 对于cookie 进行解析，再进行比较
                                else if ("cookie".equals(item.getType().toLowerCase())
                                        && !CollectionUtils.isEmpty(context.getHeaders().get("Cookie"))) {
                                    LOGGER.debug("Zuul item[" + index + "] is " + item.getType().toLowerCase() + ", cookie: " + context.getHeaders().get("Cookie"));

                                    // Every Cookie header line is parsed, and the first line
                                    // that yields a matching value adds one to the count.
                                    for (String cookieContent : context.getHeaders().get("Cookie")) {
                                        // The cookie named by the item is looked up in this header
                                        // line; an empty or missing result is skipped and the next
                                        // line is tried.
                                        String cookieResult = CanaryUtil.parseCookie(cookieContent, item.getName());
                                        if (!StringUtils.isEmpty(cookieResult)) {
                                            // 进行比较
                                            if (CanaryUtil.paramMatch(item, cookieResult)) {
                                                matchCount++;
                                                break;
                                            }
                                        }
                                    }
                                }
                                // header
                                else if ("header".equals(item.getType().toLowerCase())
                                        && !CollectionUtils.isEmpty(context.getHeaders().get(item.getName()))) {

                                    // Only the first value of the named header is logged and
                                    // compared; later values of a repeated header are ignored.
                                    LOGGER.debug("Zuul item[" + index + "] is " + item.getType().toLowerCase() + ", header: " + context.getHeaders().get(item.getName()).get(0));

                                    if (CanaryUtil.paramMatch(item, context.getHeaders().get(item.getName()).get(0))) {
                                        matchCount++;
                                    }
                                }
                            }

                            // 开始匹配有几个参数匹配上了; AND 模式，需要全匹配; OR 模式，只需要 one Match;
                            if ((restRule.getCondition().equals("AND") && matchCount == restRule.getRestItems().size())
                                    || (restRule.getCondition().equals("OR") && matchCount > 0)) {
                                // Example: with three items and two matches, an AND rule fails
                                // while an OR rule succeeds; a condition other than AND or OR
                                // never matches.
                                LOGGER.debug("Zuul request info match success");
                                matchSuccess = true;
                            } else {
                                LOGGER.debug("Zuul request info match fail");
                            }
                        }
                    }

                    long costTime = System.currentTimeMillis() - startTime;
                    // Once the running total reaches CanaryConstants.WARN_TIME the warning is
                    // logged, and it repeats for every later rule as well.
                    if (costTime >= CanaryConstants.WARN_TIME) {
                        LOGGER.warn("Zuul tag cost: " + costTime + " ms");
                    }

                    LOGGER.debug("Zuul tag cost: " + costTime + " ms");

                    // A percent rule that loses its draw, a content rule whose path differs and a
                    // content rule with too few matches all end up here as an unmatched result.
                    if (!matchSuccess) {
                        resultList.add(new CanaryMatchResult(restRule.getAppId(), restRule.getTags(), false));
                        continue;
                    }
                    resultList.add(new CanaryMatchResult(restRule.getAppId(), restRule.getTags(), true));
                }
            }
        } catch (Throwable e) {
            // Any failure, such as a percent rule with no items, stops the loop; results gathered
            // before it are kept and still attached below.
            LOGGER.error("Zuul GrayTag error: " + e.getMessage(), e);
        }

        // 放入 invocation
        InterceptorScopeInvocation invocation = interceptorScope.getCurrentInvocation();
        // The list is attached even when it is partial or empty after an error.
        invocation.setAttachment(resultList);
    }
}
