/*
 * Intercepts OkHttp 3 calls and answers them from the shared test mock rules when one matches,
 * unless DegradeCenter has degraded mocking. intercept reads MockRuleConstants.TEST_MOCK_RULES per
 * call. matchTestRule returns the first item that matches the request, by rule order then item
 * order. A return operation becomes a synthetic 200 JSON response from completeReturnMock, "throw"
 * becomes an IOException, and any other operation lets the request continue down the chain.
 */
package com.navercorp.pinpoint.plugin.micro.service.mock;

import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.canary.HttpParamParser;
import com.navercorp.pinpoint.bootstrap.microservice.mock.MockRuleConstants;
import com.navercorp.pinpoint.bootstrap.microservice.mock.MseMockRule;
import com.navercorp.pinpoint.bootstrap.microservice.mock.SpringCloudMockItem;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.util.CollectionUtils;
import com.navercorp.pinpoint.common.util.StringUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

public class OkHttp3XMockInterceptor implements Interceptor {
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    /**
     * Evaluates argument conditions against path, headers, query and body for items the plain
     * method-and-path test does not accept. It is shared by all calls through this interceptor.
     */
    private HttpRuleChecker httpRuleChecker = new HttpRuleChecker();

    /**
     * A null result means no mock, and the caller then proceeds with the real call. An empty or
     * null rule list returns before the body is read.
     */
    private SpringCloudMockItem matchTestRule(Request request, List<MseMockRule> testMockRules) {
        try {
            if (CollectionUtils.isEmpty(testMockRules)) {
                return null;
            }

            // The encoded path is compared, so a rule path containing characters such as spaces
            // must be written percent-encoded to match.
            String uri = request.url().encodedPath();
            String requestMethod = request.method();
            Map<String, List<String>> headers = request.headers().toMultimap();
            String body = "";
            if (request.body() != null) {
                Buffer bodyBuf = new Buffer();
                // The body is copied into a separate Buffer so argument rules can inspect it as
                // text. A request without a body matches against an empty string, and decoding
                // uses the platform default charset.
                request.body().writeTo(bodyBuf);
                body = new String(bodyBuf.readByteArray());
            }

            // The query is taken in encoded form and parsed once into multi-valued maps, which are
            // reused for every item.
            Map<String, List<String>> queryParams = HttpParamParser.parseQuery2Map(request.url().encodedQuery());

            MseMockRule mseMockRule;
            SpringCloudMockItem scMockItem;

            for (Iterator<MseMockRule> iterator = testMockRules.iterator(); iterator.hasNext(); ) {
                mseMockRule = iterator.next();
                // Rules without items are skipped instead of aborting the scan.
                if (mseMockRule.getScMockItems() == null) {
                    continue;
                }
                for (Iterator<SpringCloudMockItem> itemIterator = mseMockRule.getScMockItems().iterator(); itemIterator.hasNext(); ) {
                    scMockItem = itemIterator.next();
                    // Fast path: the method matches case-insensitively (GET, POST, PUT, DELETE, or
                    // item method "all"), the item path is non-empty and equal to the request
                    // path, and the item has no argument conditions. For example, a DELETE to
                    // /cart/1 matches an item with method "delete" and path "/cart/1". PATCH or
                    // HEAD only match through "all".
                    if ((StringUtils.equalsIgnoreCase(requestMethod, "get") && StringUtils.equalsIgnoreCase(scMockItem.getMethod(), "get")
                            || StringUtils.equalsIgnoreCase(requestMethod, "post") && StringUtils.equalsIgnoreCase(scMockItem.getMethod(), "post")
                            || StringUtils.equalsIgnoreCase(requestMethod, "put") && StringUtils.equalsIgnoreCase(scMockItem.getMethod(), "put")
                            || StringUtils.equalsIgnoreCase(requestMethod, "delete") && StringUtils.equalsIgnoreCase(scMockItem.getMethod(), "delete")
                            || StringUtils.equalsIgnoreCase("all", scMockItem.getMethod()))
                            && StringUtils.isNotEmpty(scMockItem.getPath())
                            && StringUtils.equals(uri, scMockItem.getPath())
                            && CollectionUtils.isEmpty(scMockItem.getArgumentMockItems())) {
                        return scMockItem;
                    } else if (httpRuleChecker.check(uri, headers, queryParams, body, scMockItem)) {
                        return scMockItem;
                    }
                }
            }
            return null;
        } catch (Throwable e) {
            // Failures while reading the body or evaluating rules are logged and treated as no
            // match, so the real request is never blocked by a bad rule.
            LOGGER.error("OkHttp3.x Mock error: " + e.getMessage(), e);
            return null;
        }
    }

    private Response completeReturnMock(final Request request, final SpringCloudMockItem scMockItem) {
        // The configured delay is applied only when it falls above the lower limit and at most the
        // upper limit in Constants.
        if (scMockItem.getTimeout() > Constants.TIMEOUT_LOWER_LIMIT && scMockItem.getTimeout() <= Constants.TIMEOUT_UPPER_LIMIT) {
            try {
                TimeUnit.MILLISECONDS.sleep(scMockItem.getTimeout());
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still returns the mock, only without the full
                // delay.
                Thread.currentThread().interrupt();
            }
        }

        Headers.Builder headerbuiler = new Headers.Builder();
        headerbuiler.add("Content-Type", "application/json");
        Headers headers = headerbuiler.build();

        Response.Builder builder = new Response.Builder();
        builder.request(request);
        builder.headers(headers);
        builder.code(200);
        builder.protocol(Protocol.HTTP_1_1);
        builder.message("");
        // "return+null" yields an empty body. Every other operation reaching here sends the item's
        // configured value.
        builder.body(ResponseBody.create(MediaType.parse("application/json"),
                "return+null".equals(scMockItem.getOper()) ? "" : scMockItem.getValue()));

        return builder.build();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // With mocking degraded, the request passes through untouched.
        if (DegradeCenter.degradeMock()) {
            return chain.proceed(chain.request());
        }

        List<MseMockRule> testMockRules = MockRuleConstants.TEST_MOCK_RULES;

        // 如果是测试流量，走测试流量规则.
        SpringCloudMockItem testMockItem = matchTestRule(chain.request(), testMockRules);
        if (testMockItem != null) {
            if (StringUtils.equals(testMockItem.getOper(), "return+null") || StringUtils.equals(testMockItem.getOper(), "return+json")
                    || StringUtils.isEmpty(testMockItem.getOper())) {
                return completeReturnMock(chain.request(), testMockItem);
            } else if (testMockItem.getOper().equals("throw")) {
                throw new IOException(testMockItem.getExceptionMessage());
            }
        }

        // Reached when nothing matched or the operation was not recognized.
        return chain.proceed(chain.request());
    }
}
