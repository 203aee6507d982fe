/*
 * Before Zuul 1 routes a request through ribbon, matches the request against canary REST rules and
 * stores the JSON match result in the current trace's baggage under a fixed key. The body is read
 * only when body rules exist and the request is not multipart. The body is then put back into the
 * Zuul RequestContext as a fresh byte stream so later filters can read it again. after() does
 * nothing.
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

import org.springframework.cloud.netflix.zuul.filters.route.RibbonCommandContext;
import org.springframework.util.StreamUtils;

public class SpringCloudZuul1XRouterInterceptor implements AroundInterceptor {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    private TraceContext traceContext;

    /**
     * Shared by every request through this interceptor and passed to the rule parser.
     */
    private Random random = new Random();

    public SpringCloudZuul1XRouterInterceptor(TraceContext traceContext) {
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
        // Without a current trace there is no baggage to write the result into, so matching is
        // skipped.
        Trace trace = traceContext.currentRawTraceObject();
        if (trace == null) {
            return;
        }
        if (!MicroServiceConfig.isCanaryEnable()) {
            return;
        }
        List<CanaryMatchResult> resultList = new ArrayList<CanaryMatchResult>();
        // With no rules, an empty result list is still written, so the baggage key is present
        // whenever canary is enabled.
        if (CanaryConstants.REST_RULES.size() == 0) {
            // 发现无规则退出
            trace.getTraceId().baggageItems().put("__microservice_match_result__", CanaryUtil.toJSONString(resultList));
            return;
        }
        RibbonCommandContext context = (RibbonCommandContext) args[0];
        String path = context.getUri();
        // This stream is only checked for null; the body itself is read from the Zuul
        // RequestContext below.
        InputStream inputStream = context.getRequestEntity();
        String bodyContent = null;
        if (inputStream != null && CanaryUtil.checkBodyRules()) {
            try {
                RequestContext zuulContext = RequestContext.getCurrentContext();
                boolean upload = false;
                Enumeration enumeration = zuulContext.getRequest().getHeaders("Content-Type");
                // Only the first Content-Type header is examined.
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

                    // Reading drains the stream, so the next line stores a new stream over the
                    // same bytes; otherwise the routed request would lose its body.
                    bodyContent = StreamUtils.copyToString((InputStream) entityStream, Charset.forName("UTF-8"));
                    // 替换原来的body信息
                    zuulContext.set("requestEntity", new ByteArrayInputStream(bodyContent.getBytes("UTF-8")));
                }
            } catch (Exception e) {
                // A failure here is logged and matching goes ahead, typically with bodyContent
                // still null.
                LOGGER.error("Zuul1 handle InputStream error: " + e.getMessage());
            }
        }
        try {
            // If parsing throws, resultList stays the empty list created above, so routing carries
            // on untagged.
            resultList = HttpParamParser.parse(random, path, context.getParams(), context.getHeaders(), bodyContent);
        } catch (Throwable e) {
            // 灰度打标异常不能影响正常流程
            LOGGER.error("Zuul GrayTag error: " + e.getMessage(), e);
        }
        // Always written, even when empty, overwriting any earlier value under this key.
        trace.getTraceId().baggageItems().put("__microservice_match_result__", CanaryUtil.toJSONString(resultList));
    }
}
