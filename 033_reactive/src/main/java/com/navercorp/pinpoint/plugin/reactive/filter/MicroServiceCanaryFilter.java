/*
 * Global gateway filter that tags each request with canary match results. When canary is enabled
 * and REST rules exist, it evaluates every rule in CanaryConstants.REST_RULES against the request,
 * either by random percentage or by path and content items. It collects one CanaryMatchResult per
 * rule, holding the rule's app id, its tags and whether it matched. The list is set as the
 * attachment of the current invocation of the injected interceptor scope, and the exchange then
 * continues down the chain.
 */
package com.navercorp.pinpoint.plugin.reactive.filter;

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
import com.navercorp.pinpoint.plugin.reactive.MicroServiceFilterOrder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.http.HttpHeaders;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * Gateway filter that matches requests against the canary rules
 */
public class MicroServiceCanaryFilter implements GlobalFilter, Ordered {

    /**
     * Scope whose current invocation receives the match list at the end of filter.
     */
    private InterceptorScope interceptorScope;

    public MicroServiceCanaryFilter(InterceptorScope interceptorScope) {
        this.interceptorScope = interceptorScope;
    }

    /**
     * One generator shared by all requests for percent rules.
     */
    private Random random = new Random();

    @Override
    public int getOrder() {
        return MicroServiceFilterOrder.getCanaryOrder();
    }

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        //filter添加RestTemplate标签
        if(exchange == null){
            // These early exits pass the request on without attaching any match list to the scope
            // invocation.
            return chain.filter(exchange);
        }
        ServerHttpResponse response = exchange.getResponse();
        ServerHttpRequest request = exchange.getRequest();
        if(response == null || response.getHeaders() == null){
            return chain.filter(exchange);
        }
        if (!MicroServiceConfig.isCanaryEnable()) {
            return chain.filter(exchange);
        }
        //没有灰度规则
        if (CanaryConstants.REST_RULES.size() == 0) {
            return chain.filter(exchange);
        }
        // Start time for the whole rule pass; the elapsed time checked after each rule is
        // cumulative, so one slow pass can log the warning several times.
        long start = System.currentTimeMillis();

        String path = request.getURI().getPath();
        List<CanaryMatchResult> resultList = new ArrayList<>();
        try {
            LOGGER.debug("RestTemplate Query: " + request.getURI().getQuery());
            LOGGER.debug("RestTemplate Headers: " + request.getHeaders());

            for (List<RestRule> restRules : CanaryConstants.REST_RULES.values()) {
                for (RestRule restRule : restRules) {
                    boolean matchSuccess = false;
                    if (restRule.getTriggerPolicy().equals("percent")) {//按百分比分发
                        LOGGER.debug("RestTemplate Condition is Percent and rate is " + restRule.getRestItems().get(0).getRate());
                        // nextInt(100) + 1 yields 1 to 100, so a rate of 30 matches 30 of the 100
                        // outcomes. Rate 0 never matches, 100 always does, and only the first
                        // item's rate is read.
                        matchSuccess = random.nextInt(100) + 1 <= restRule.getRestItems().get(0).getRate();
                    } else {
                        LOGGER.debug("RestTemplate Condition is Content, now start to check");
                        LOGGER.debug("RestTemplate rule path: " + restRule.getPath() + ", request path: " + path);
                        // A rule with an empty path applies to any path; otherwise the request
                        // path must match exactly. When it does not, the rule is still recorded,
                        // as unmatched.
                        if (StringUtils.isEmpty(restRule.getPath()) || path.equals(restRule.getPath())) {

                            // 按内容分发
                            int matchCount = 0;
                            // Each item adds at most one to matchCount, so AND means every item
                            // matched. A condition other than AND or OR leaves the rule unmatched.
                            for (int index = 0; index < restRule.getRestItems().size(); index++) {
                                RestItem item = restRule.getRestItems().get(index);
                                LOGGER.debug("RestTemplate start to compare item[" + index + "]: " + item);

                                // Type is compared lower-cased, and a param item can only count
                                // when the request has a query string.
                                if ("param".equals(item.getType().toLowerCase()) && !StringUtils.isEmpty(request.getURI().getQuery())) {
                                    // The query is split on & and then on =, so in a=1&b the pair
                                    // b is skipped for lacking a value, and in k=x=y only x is
                                    // compared. The key must equal the item name exactly.
                                    String[] keyValuePair = request.getURI().getQuery().split("&");
                                    LOGGER.debug("RestTemplate item[" + index + "] is " + item.getType().toLowerCase() + ", keyValuePair: " + Arrays.toString(keyValuePair));
                                    for (String keyValue : keyValuePair) {
                                        String[] kvPair = keyValue.split("=");
                                        if (item.getName().equals(kvPair[0]) && kvPair.length > 1 && CanaryUtil.paramMatch(item, kvPair[1])) {
                                            matchCount++;
                                            break;
                                        }
                                    }
                                } else if ("cookie".equals(item.getType().toLowerCase()) && !CollectionUtils.isEmpty(request.getHeaders().get(HttpHeaders.COOKIE))) {
                                    LOGGER.debug("RestTemplate item[" + index + "] is " + item.getType().toLowerCase() + ", cookie: "+request.getHeaders().get(HttpHeaders.COOKIE));
                                    // Each Cookie header value is searched for the item's name,
                                    // and the first matching value adds one to the count.
                                    for (String cookieContent : request.getHeaders().get(HttpHeaders.COOKIE)) {
                                        String cookieResult = CanaryUtil.parseCookie(cookieContent, item.getName());
                                        if (!StringUtils.isEmpty(cookieResult) && CanaryUtil.paramMatch(item, cookieResult)) {
                                            matchCount++;
                                            break;
                                        }
                                    }

                                } else if ("header".equals(item.getType().toLowerCase()) && !CollectionUtils.isEmpty(request.getHeaders().get(item.getName()))) {
                                    LOGGER.debug("RestTemplate item[" + index + "] is " + item.getType().toLowerCase() + ", header: "+request.getHeaders().get(item.getName()).get(0));
                                    // Only the first value of a repeated header is compared.
                                    if (CanaryUtil.paramMatch(item, request.getHeaders().get(item.getName()).get(0))) {
                                        matchCount++;
                                    }
                                }
                            }

                            //RestRule的condition为AND，且匹配数目等于RestRule包含的item数目；
                            //RestRule的condition为OR，且匹配数目大于0
                            if ((restRule.getCondition().equals("AND") && matchCount == restRule.getRestItems().size()) ||
                                            (restRule.getCondition().equals("OR") && matchCount > 0)) {
                                LOGGER.debug("RestTemplate request info match success");
                                matchSuccess = true;
                            } else {
                                LOGGER.debug("RestTemplate request info match fail");
                            }
                        }

                    }
                    long finish = System.currentTimeMillis();
                    long costTime = finish - start;
                    if (costTime >= CanaryConstants.WARN_TIME) {
                        LOGGER.warn("RestTemplate tag cost: " + costTime + " ms");
                    }
                    LOGGER.debug("RestTemplate tag cost: " + costTime + " ms");
                    // Every evaluated rule adds exactly one result, matched or not, in the
                    // iteration order of the rule map.
                    if (!matchSuccess) {
                        resultList.add(new CanaryMatchResult(restRule.getAppId(),restRule.getTags(), false));
                    } else {
                        resultList.add(new CanaryMatchResult(restRule.getAppId(),restRule.getTags(), true));
                    }
                }
            }
        } catch (Throwable e) {
            // An exception stops the loop, but the results collected before it are still attached
            // below.
            LOGGER.error("RestTemplate GrayTag error: " + e.getMessage(), e);
        }
        InterceptorScopeInvocation invocation = interceptorScope.getCurrentInvocation();
        // The list replaces the invocation's attachment and is empty if an exception occurred
        // before any rule finished.
        invocation.setAttachment(resultList);
        return chain.filter(exchange);
    }
}
