/*
 * Intercepts OkHttp 2 calls and, unless DegradeCenter reports mocking as degraded, tries to answer
 * them from the shared test mock rules instead of the network. intercept reads
 * MockRuleConstants.TEST_MOCK_RULES on every call. matchTestRule picks the first matching item, by
 * rule order and then by item order. The item's operation decides the outcome: completeReturnMock
 * builds a synthetic 200 JSON response, "throw" raises an IOException, and anything else lets the
 * request proceed unchanged.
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
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okio.Buffer;

public class OkHttp2XMockInterceptor implements Interceptor {
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    /**
     * Judges argument-level conditions (path, headers, query, body) for items that fail the plain
     * method-and-path test. One instance serves every call through this interceptor.
     */
    private HttpRuleChecker httpRuleChecker = new HttpRuleChecker();

    /**
     * Returns null when nothing matches, so the caller falls through to the real call. An empty or
     * null rule list returns before the request body is read.
     */
    private SpringCloudMockItem matchTestRule(Request request, List<MseMockRule> testMockRules) {
        try {
            if (CollectionUtils.isEmpty(testMockRules)) {
                return null;
            }

            String uri = request.url().getPath();
            String requestMethod = request.method();
            Map<String, List<String>> headers = request.headers().toMultimap();
            String body = "";
            if (request.body() != null) {
                Buffer bodyBuf = new Buffer();
                // Copying the body into a fresh Buffer gives argument rules its text. It is
                // decoded with the platform default charset, and a request without a body matches
                // against an empty string.
                request.body().writeTo(bodyBuf);
                body = new String(bodyBuf.readByteArray());
            }

            // The query is parsed once into name-to-values lists, and these maps are reused for
            // every item checked.
            Map<String, List<String>> queryParams = HttpParamParser.parseQuery2Map(request.url().getQuery());

            MseMockRule mseMockRule;
            SpringCloudMockItem scMockItem;

            for (Iterator<MseMockRule> iterator = testMockRules.iterator(); iterator.hasNext();) {
                mseMockRule = iterator.next();
                // Rules without items are skipped rather than failing the whole match.
                if (mseMockRule.getScMockItems() == null) {
                    continue;
                }
                for (Iterator<SpringCloudMockItem> itemIterator = mseMockRule.getScMockItems().iterator(); itemIterator.hasNext();) {
                    scMockItem = itemIterator.next();
                    // Fast path: the method matches case-insensitively (GET, POST, PUT, DELETE, or
                    // item method "all"), the item path is non-empty and equals the request path
                    // exactly, and the item has no argument conditions. For example, a POST to
                    // /order matches an item with method "post", path "/order" and no argument
                    // items. Methods such as PATCH only pass through "all".
                    if ((StringUtils.equalsIgnoreCase(requestMethod, "get") && StringUtils.equalsIgnoreCase(scMockItem.getMethod(), "get")
                            || StringUtils.equalsIgnoreCase(requestMethod, "post") && StringUtils.equalsIgnoreCase(scMockItem.getMethod(), "post")
                            || StringUtils.equalsIgnoreCase(requestMethod, "put") && StringUtils.equalsIgnoreCase(scMockItem.getMethod(), "put")
                            || StringUtils.equalsIgnoreCase(requestMethod, "delete") && StringUtils.equalsIgnoreCase(scMockItem.getMethod(), "delete")
                            || StringUtils.equalsIgnoreCase("all", scMockItem.getMethod()))
                            && StringUtils.isNotEmpty(scMockItem.getPath())
                            && StringUtils.equals(uri, scMockItem.getPath())
                            && CollectionUtils.isEmpty(scMockItem.getArgumentMockItems())) {
                        return scMockItem;
                    } else if ( httpRuleChecker.check(uri, headers, queryParams, body, scMockItem)) {
                        return scMockItem;
                    }
                }
            }
            return null;
        } catch (Throwable e) {
            // Any error while reading the body or evaluating rules is logged and counts as no
            // match, so the real request still goes out.
            LOGGER.error("Rest Mock error: " + e.getMessage(), e);
            return null;
        }
    }

    private Response completeReturnMock(final Request request, final SpringCloudMockItem scMockItem) {
        // Simulated latency applies only when the timeout lies above the lower limit and at most
        // the upper limit in Constants. Outside that range the mock returns at once.
        if (scMockItem.getTimeout() > Constants.TIMEOUT_LOWER_LIMIT && scMockItem.getTimeout() <= Constants.TIMEOUT_UPPER_LIMIT) {
            try {
                TimeUnit.MILLISECONDS.sleep(scMockItem.getTimeout());
            } catch (InterruptedException e) {
                // Restores the interrupt flag and carries on, so the mock is still returned, only
                // without the full delay.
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
        // A "return+null" item gets an empty body. Any other operation that reaches here,
        // including "return+json" or none, sends the item's configured value as JSON.
        builder.body(ResponseBody.create(MediaType.parse("application/json"),
                "return+null".equals(scMockItem.getOper()) ? "" : scMockItem.getValue()));

        return builder.build();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // When mocking is degraded, the request goes straight to the network and no rule is
        // consulted.
        if (DegradeCenter.degradeMock()) {
            return chain.proceed(chain.request());
        }

        List<MseMockRule> testMockRules = MockRuleConstants.TEST_MOCK_RULES;

        // 如果是测试流量，走测试流量规则.
        SpringCloudMockItem testMockItem = matchTestRule(chain.request(), testMockRules);
        if (testMockItem != null) {
            // An empty operation is treated as a return, so an item configured without one still
            // yields a mock response.
            if (StringUtils.equals(testMockItem.getOper(), "return+null") || StringUtils.equals(testMockItem.getOper(), "return+json")
                    || StringUtils.isEmpty(testMockItem.getOper())) {
                return completeReturnMock(chain.request(), testMockItem);
            } else if (testMockItem.getOper().equals("throw")) {
                throw new IOException(testMockItem.getExceptionMessage());
            }
        }

        // Reached when nothing matched or when the operation is neither a return nor "throw".
        return chain.proceed(chain.request());
    }
}
