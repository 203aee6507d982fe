/*
 * Before the intercepted gateway call, and only when canary is enabled, prepares canary routing
 * data on the request trace. before() takes the current trace or builds one from the exchange's
 * headers. It then writes into the trace's baggage a routing tag under "__microservice_tag__", a
 * "cs" label, and the JSON list of REST rule match results under "__microservice_match_result__".
 * Tag writers run in this order, a later one replacing an earlier: env tags from
 * addMicroEnvToTrace (only when stale baggage was cleared), then the x-mse-tag header, then a tag
 * from matched HTTP rules, which httpTag writes only when that header is absent. after() does
 * nothing.
 */
package com.navercorp.pinpoint.plugin.reactive.interceptor;

import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceCommonUtil;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryConstants;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryMatchResult;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryUtil;
import com.navercorp.pinpoint.bootstrap.microservice.canary.EnvInfo;
import com.navercorp.pinpoint.bootstrap.microservice.canary.EnvUtils;
import com.navercorp.pinpoint.bootstrap.microservice.canary.HttpParamParser;
import com.navercorp.pinpoint.bootstrap.microservice.canary.RestRule;
import com.navercorp.pinpoint.bootstrap.microservice.canary.Tag;
import com.navercorp.pinpoint.bootstrap.plugin.RequestTrace;
import com.navercorp.pinpoint.bootstrap.plugin.arms.RequestTraceProxy;
import com.navercorp.pinpoint.bootstrap.plugin.request.RequestTraceReader;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.util.MultiValueMap;
import org.springframework.web.server.ServerWebExchange;

public class SpringCloudLoadBalanceClientFilterInterceptor implements AroundInterceptor {

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());

    private final TraceContext traceContext;
    private final RequestTraceReader requestTraceReader;
    /**
     * One generator is shared across all requests and handed to both HttpParamParser calls.
     */
    private Random random = new Random();


    public SpringCloudLoadBalanceClientFilterInterceptor(TraceContext traceContext) {
        this.traceContext = traceContext;
        this.requestTraceReader = new RequestTraceReader(this.traceContext);
    }


    @Override
    public void before(Object target, Object[] args) {
        // With canary off, the trace is left untouched and no baggage is written.
        if (!MicroServiceConfig.isCanaryEnable()) {
            return;
        }

        final ServerWebExchange serverWebExchange = (ServerWebExchange) args[0];


        // There are three cases: with no trace, one is read from the request; a trace carrying
        // baggage is reset; a trace with empty baggage is used as is.
        Trace trace = traceContext.currentRawTraceObject();
        if (trace == null) {
            logger.debug("[SC] trace in SpringCloudLoadBalanceClientFilterInterceptor is null, create new");

            // The host of the gateway's routed request URL is what the trace reader receives as
            // the request URI.
            URI uri = serverWebExchange.getAttribute(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR);
            String requestURI = uri.getHost();
            RequestTraceProxy requestTrace = new RequestTraceProxy(new RequestTrace() {

                @Override
                public String getHeader(String name) {
                    // Only the first value of a header is returned, and a missing header gives
                    // null.
                    if (serverWebExchange.getRequest().getHeaders().containsKey(name)) {
                        return serverWebExchange.getRequest().getHeaders().get(name).get(0);
                    }

                    return null;
                }

                @Override
                public void setHeader(String key, String name) {

                }

                @Override
                public Enumeration getHeaderNames() {
                    return Collections.enumeration(serverWebExchange.getRequest().getHeaders().keySet());
                }
            });

            trace = this.requestTraceReader.read(requestURI, requestTrace);
            logger.debug("[SC] new trace: " + trace);
        } else if (trace != null && !trace.getTraceId().baggageItems().isEmpty()) {
            logger.debug("[SC] trace in SpringCloudLoadBalanceClientFilterInterceptor is not null, but baggageItems exists, create new");

            // Old baggage is dropped so earlier tags and match results are not carried into this
            // request; env tags are then written again.
            trace.getTraceId().baggageItems().clear();
            addMicroEnvToTrace(trace);

            logger.debug("[SC] new trace: " + trace);
        } else {
            logger.debug("[SC] exists old trace: " + trace);
        }

        // 处理http标签染色， X-Mse-Tag
        handleHttpTag(trace, serverWebExchange);
        httpTag(trace, serverWebExchange);

        List<CanaryMatchResult> resultList = new ArrayList<CanaryMatchResult>();
        // With no REST rules an empty JSON list is still stored, so the match-result entry is
        // present, and the request parsing below is skipped.
        if (CanaryConstants.REST_RULES.size() == 0) {
            trace.getTraceId().baggageItems().put("__microservice_match_result__", CanaryUtil.toJSONString(resultList));
            return;
        }


        try {
            Map<String, List<String>> queryParams = null;
            // A request without a query string is matched against an empty parameter map.
            if (serverWebExchange.getRequest().getURI().getQuery() == null) {
                queryParams = new HashMap<String, List<String>>();
            } else {
                queryParams = HttpParamParser.parseQuery2Map(serverWebExchange.getRequest().getURI().getQuery());
            }

            String bodyContent = null;

            // The body is looked up only when some rule checks it. The "mse_request_body"
            // attribute is preferred over "cachedRequestBodyObject", and with neither the body
            // stays null.
            if ((CanaryUtil.checkBodyRules())) {
                // 优先从cache中读取,如果没有再从attr中的cache body放入
                if (serverWebExchange.getAttributes()
                        .containsKey("mse_request_body")) {
                    bodyContent = (String) serverWebExchange.getAttributes()
                            .get("mse_request_body");
                } else if (serverWebExchange.getAttributes()
                        .containsKey("cachedRequestBodyObject")) {
                    bodyContent = (String) serverWebExchange.getAttributes()
                            .get("cachedRequestBodyObject");
                }

                logger.debug("[SCG] body: " + bodyContent);
            }


            // Match results for path, query, headers and body replace the empty list and are
            // stored as JSON in the baggage.
            resultList = HttpParamParser.parse(random, serverWebExchange.getRequest().getURI().getPath(), queryParams,
                    serverWebExchange.getRequest().getHeaders(), bodyContent);

            logger.debug("[SC] put resultList to baggageItems: " + resultList);

            trace.getTraceId().baggageItems().put("__microservice_match_result__", CanaryUtil.toJSONString(resultList));

        } catch (Throwable e) {
            logger.error("[SC] Spring Cloud Gateway GrayTag error: " + e.getMessage(), e);
        }
    }

    /**
     * Writes the user's tag from the x-mse-tag header, replacing any env tags set earlier under
     * the same key.
     */
    private void handleHttpTag(Trace trace, ServerWebExchange serverWebExchange) {
        // 将标签来源限制为header
        HttpHeaders headers = serverWebExchange.getRequest().getHeaders();
        if (headers.containsKey("x-mse-tag")) {
            // Only the first value of the header is used.
            String tagStr = headers.get("x-mse-tag").get(0);
            List<Tag> tagList = new ArrayList<Tag>();

            // 用户指定的标签优先级设为100
            Tag tag = new Tag(tagStr);
            tag.setPriority(100);
            tagList.add(tag);
            trace.getTraceId().baggageItems().put("__microservice_tag__", CanaryUtil.toJSONString(tagList));
        }
    }

    /**
     * Matches the request against the HTTP rules. On a match with no x-mse-tag header, it stores
     * the rule's tag and a "cs" label; without rules nothing is written, not even "cs".
     */
    private void httpTag(Trace trace, ServerWebExchange serverWebExchange) {
        List<RestRule> allHttpRules = CanaryConstants.getHTTPRules();
        if (allHttpRules == null || allHttpRules.isEmpty()) {
            // 无规则可忽略
            return;
        }
        MultiValueMap<String, String> queryMap = serverWebExchange.getRequest().getQueryParams();
        HttpHeaders headers = serverWebExchange.getRequest().getHeaders();
        String path = serverWebExchange.getRequest().getURI().getPath();
        // The body argument is null here, so only the path, query parameters and headers are
        // supplied.
        List<CanaryMatchResult> canaryMatchResultList = HttpParamParser.parseHTTPRule(random, path, queryMap, headers,
                null, allHttpRules);

        List<CanaryMatchResult> matchedResult = new ArrayList<CanaryMatchResult>();
        for (CanaryMatchResult canaryMatchResult : canaryMatchResultList) {
            if (canaryMatchResult.getMatched()) {
                matchedResult.add(canaryMatchResult);
            }
        }

        // The user's x-mse-tag (priority 100) wins over a rule's tag.
        if (!matchedResult.isEmpty() && !headers.containsKey("x-mse-tag")) {
            List<Tag> tagList = new ArrayList<Tag>();
            // The first matched result in parser order decides, and only its first tag is used;
            // unlike the header tag, this tag gets no priority set.
            String tagVal = matchedResult.get(0).getTag().get(0);
            Tag tag = new Tag(tagVal);

            tagList.add(tag);
            trace.getTraceId().baggageItems()
                    .put("__microservice_tag__", CanaryUtil.toJSONString(tagList));
            // For example, tag "gray" gives "cs" = "gray(DEFAULT)". With no match, or with the user's
            // tag, the value is "noLabel(DEFAULT)".
            trace.getTraceId().baggageItems().put("cs", tagVal + "(DEFAULT)");
        } else {
            trace.getTraceId().baggageItems().put("cs", "noLabel(DEFAULT)");
        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {

    }

    /**
     * Rebuilds the tag list from CanaryConstants.DYNAMIC_ROUTER_ENVS, keeping each env's priority,
     * but only on the pro version with tag tracing on; otherwise "__microservice_tag__" stays
     * unset after the baggage was cleared.
     */
    private void addMicroEnvToTrace(Trace trace) {
        if (MicroServiceCommonUtil.isMseProVersion()) {
            if (!MicroServiceConfig.isMseTagTraceEnable()) {
                return;
            }
            List<EnvInfo> envs = EnvUtils.parseEnv(CanaryConstants.DYNAMIC_ROUTER_ENVS);
            List<Tag> tagList = new ArrayList<Tag>(envs.size());
            for (EnvInfo envInfo : envs) {
                Tag tag = new Tag(envInfo.getTag());
                tag.setPriority(envInfo.getPriority());
                tagList.add(tag);
            }
            trace.getTraceId().baggageItems().put("__microservice_tag__",
                    CanaryUtil.toJSONString(tagList));
        } else {
            logger.debug("SpringCloudLoadBalanceClientFilterInterceptor skip addMicroEnvToTrace due to version is not pro.");
        }
    }




}
