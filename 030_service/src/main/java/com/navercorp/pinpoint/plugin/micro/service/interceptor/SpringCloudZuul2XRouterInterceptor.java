/*
 * Before Zuul routes a request through ribbon, using the RibbonCommandContext from the ribbon
 * support package, matches the request against canary REST rules and writes the JSON match result
 * into the trace baggage. The steps match the Zuul 1 interceptor, except that each early exit is
 * logged. The body is read only for non-multipart requests when body rules exist. It is then
 * re-installed as a byte stream in the RequestContext so it can be read again downstream. after()
 * does nothing.
 */
package com.navercorp.pinpoint.plugin.micro.service.interceptor;

import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryConstants;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryMatchResult;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryUtil;
import com.navercorp.pinpoint.bootstrap.microservice.canary.HttpParamParser;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.netflix.zuul.context.RequestContext;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;

import org.springframework.cloud.netflix.ribbon.support.RibbonCommandContext;
import org.springframework.util.StreamUtils;

public class SpringCloudZuul2XRouterInterceptor implements AroundInterceptor {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    private TraceContext traceContext;

    /**
     * One instance is reused across requests and handed to the rule parser.
     */
    private Random random = new Random();

    public SpringCloudZuul2XRouterInterceptor(TraceContext traceContext) {
        this.traceContext = traceContext;
    }

    @Override
    public void before(Object target, Object[] args) {
        canaryMatch(target, args);
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {

    }


    private void canaryMatch(Object target, Object[] args) {
        Trace trace = traceContext.currentRawTraceObject();
        if (trace == null) {
            // Without a trace there is nowhere to store the match result.
            LOGGER.debug("[SC] Zuul trace is null");
            return;
        }
        if (!MicroServiceConfig.isCanaryEnable()) {
            // Logged at error level on every routed request while canary is disabled.
            LOGGER.error("[SC] Zuul canary is not enable");
            return;
        }
        List<CanaryMatchResult> resultList = new ArrayList<CanaryMatchResult>();
        // 打标信息
        if (CanaryConstants.REST_RULES.size() == 0) {
            LOGGER.debug("[SC] Zuul rules are empty");
            // An empty JSON list is still stored, so the baggage key exists even when there are no
            // rules.
            trace.getTraceId().baggageItems().put("__microservice_match_result__", CanaryUtil.toJSONString(resultList));
            return;
        }
        RibbonCommandContext context = (RibbonCommandContext) args[0];

        String path = context.getUri();
        // Only used as a non-null check; the body is read from the Zuul RequestContext.
        InputStream inputStream = context.getRequestEntity();
        String bodyContent = null;
        if (inputStream != null && CanaryUtil.checkBodyRules()) {
            try {
                RequestContext zuulContext = RequestContext.getCurrentContext();
                boolean upload = false;
                Enumeration enumeration = zuulContext.getRequest().getHeaders("Content-Type");
                // Only the first Content-Type value decides whether the request counts as an
                // upload.
                if (enumeration.hasMoreElements()) {
                    String contentType = (String) enumeration.nextElement();
                    if (contentType.contains("multipart/form-data")) {
                        upload = true;
                    }
                }
                if (!upload) {
                    // 文件上传不能进行读取
                    Object entityStream = (InputStream) zuulContext.get("requestEntity");
                    if (entityStream == null) {
                        entityStream = zuulContext.getRequest().getInputStream();
                    }

                    // Reading drains the stream, so it is replaced with a byte stream of the same
                    // content on the next line to keep the body available for routing.
                    bodyContent = StreamUtils.copyToString((InputStream) entityStream, Charset.forName("UTF-8"));
                    // 替换原来的body信息
                    zuulContext.set("requestEntity", new ByteArrayInputStream(bodyContent.getBytes("UTF-8")));
                }
            } catch (Exception e) {
                // On failure the match continues without body content.
                LOGGER.error("Zuul2 handle InputStream error: " + e.getMessage());
            }
        }
        try {
            // Any throwable leaves resultList as the empty list, so tagging errors never block the
            // request.
            resultList = HttpParamParser.parse(random, path, context.getParams(), context.getHeaders(), bodyContent);
        } catch (Throwable e) {
            // 灰度打标异常不能影响正常流程
            LOGGER.error("[SC] Zuul GrayTag error: " + e.getMessage(), e);
        }
        // Written unconditionally once matching has been attempted.
        trace.getTraceId().baggageItems().put("__microservice_match_result__", CanaryUtil.toJSONString(resultList));
    }
}
