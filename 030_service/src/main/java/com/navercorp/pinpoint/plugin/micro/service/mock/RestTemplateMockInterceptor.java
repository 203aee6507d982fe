/*
 * Mocks calls made through Spring's RestTemplate in two stages. intercept first tries the shared
 * test mock rules, using the same method, path and argument matching as the OkHttp interceptors.
 * It then tries the general MOCK_RULES, whose items match on method, path and target host through
 * isMatch. A general item's execute condition chooses between mocking without any call ("force")
 * and mocking only when the real call throws ("exception"). Mock responses are
 * RestTemplateMockResponse instances, and the degrade switch bypasses both stages. The parse
 * helpers at the end turn a method signature string into parameter classes.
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

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class RestTemplateMockInterceptor implements ClientHttpRequestInterceptor {
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    /**
     * Evaluates argument conditions for test items that the plain method-and-path test does not
     * accept.
     */
    private HttpRuleChecker httpRuleChecker = new HttpRuleChecker();

    private boolean isMatch(final HttpRequest request, final SpringCloudMockItem item) {

        return (((request.getMethod().equals(HttpMethod.GET) && item.getMethod().equalsIgnoreCase("get"))
                || (request.getMethod().equals(HttpMethod.POST) && item.getMethod().equalsIgnoreCase("post"))
                || "all".equalsIgnoreCase(item.getMethod()))
                && item.getPath() != null && request.getURI().getPath().equals(item.getPath()))
                && item.getServiceName() != null && request.getURI().getHost().equals(item.getServiceName());
    }

    /**
     * Scans rules, then items, in list order and returns the first item isMatch accepts, or null.
     * Any exception, for example from a null list, is logged and reported as no match, so the
     * request then goes to the real server.
     */
    private SpringCloudMockItem matchRule(final HttpRequest request, final List<MseMockRule> rules) {
        try {
            for (Iterator<MseMockRule> iterator = rules.iterator(); iterator.hasNext();) {
                MseMockRule mseMockRule = iterator.next();
                if (mseMockRule.getScMockItems() == null) {
                    continue;
                }
                for (Iterator<SpringCloudMockItem> itemIterator = mseMockRule.getScMockItems().iterator(); itemIterator.hasNext();) {
                    SpringCloudMockItem mockItem = itemIterator.next();
                    if (isMatch(request, mockItem)) {
                        return mockItem;
                    }
                }
            }
            return null;
        } catch (Throwable t) {
            LOGGER.error("parse match rule error ", t);
            return null;
        }
    }

    private SpringCloudMockItem matchTestRule(HttpRequest request, byte[] body, List<MseMockRule> testMockRules) {
        try {
            if (CollectionUtils.isEmpty(testMockRules)) {
                return null;
            }

            String uri = request.getURI().getPath();
            HttpMethod httpMethod = request.getMethod();
            HttpHeaders headers = request.getHeaders();
            // Spring passes the body as already serialized bytes, so it is decoded here with the
            // platform default charset. HttpHeaders is itself a multi-valued map and goes to the
            // checker as is.
            String bodyStr = new String(body);
            Map<String, List<String>> queryParams = HttpParamParser.parseQuery2Map(request.getURI().getQuery());
            MseMockRule mseMockRule;
            SpringCloudMockItem scMockItem;

            for (Iterator<MseMockRule> iterator = testMockRules.iterator(); iterator.hasNext();) {
                mseMockRule = iterator.next();
                if (mseMockRule.getScMockItems() == null) {
                    continue;
                }
                for (Iterator<SpringCloudMockItem> itemIterator = mseMockRule.getScMockItems().iterator(); itemIterator.hasNext();) {
                    scMockItem = itemIterator.next();
                    // Fast path: the request method matches the item method (GET, POST, PUT,
                    // DELETE, or "all"), the item path is non-empty and equal to the URI path, and
                    // the item has no argument conditions.
                    if ((httpMethod.equals(HttpMethod.GET) && scMockItem.getMethod().equalsIgnoreCase("get")
                            || httpMethod.equals(HttpMethod.POST) && scMockItem.getMethod().equalsIgnoreCase("post")
                            || httpMethod.equals(HttpMethod.PUT) && scMockItem.getMethod().equalsIgnoreCase("put")
                            || httpMethod.equals(HttpMethod.DELETE) && scMockItem.getMethod().equalsIgnoreCase("delete")
                            || "all".equalsIgnoreCase(scMockItem.getMethod()))
                            && StringUtils.isNotEmpty(scMockItem.getPath())
                            && StringUtils.equals(uri, scMockItem.getPath())
                            && CollectionUtils.isEmpty(scMockItem.getArgumentMockItems())) {
                        return scMockItem;
                    } else if (httpRuleChecker.check(uri, headers, queryParams, bodyStr, scMockItem)) {
                        return scMockItem;
                    }
                }
            }
            return null;
        } catch (Throwable e) {
            // Errors are logged and count as no match, which lets the general rules and then the
            // real call take over.
            LOGGER.error("Rest Mock error: " + e.getMessage(), e);
            return null;
        }
    }

    private ClientHttpResponse completeReturnMock(SpringCloudMockItem scMockItem) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        // The delay applies only within the range between the two Constants limits. An interrupt
        // restores the flag and returns the mock early.
        if (scMockItem.getTimeout() > Constants.TIMEOUT_LOWER_LIMIT && scMockItem.getTimeout() <= Constants.TIMEOUT_UPPER_LIMIT) {
            try {
                TimeUnit.MILLISECONDS.sleep(scMockItem.getTimeout());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // "return+null" gives an empty body, and any other operation gives the item's value,
        // always with status 200 and a JSON content type.
        return new RestTemplateMockResponse(
                scMockItem.getOper().equals("return+null") ? "" : scMockItem.getValue(), HttpStatus.OK, headers);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
            throws IOException {
        // With mocking degraded, the request is executed directly and neither rule set is
        // consulted.
        if (DegradeCenter.degradeMock()) {
            return execution.execute(request, body);
        }

        List<MseMockRule> testMockRules = MockRuleConstants.TEST_MOCK_RULES;

        // 如果是测试流量，走测试流量规则.
        SpringCloudMockItem testMockItem = matchTestRule(request, body, testMockRules);
        if (testMockItem != null) {
            // Test items act only on return or throw operations. Any other operation falls through
            // to the general rules below, not straight to the real call.
            if (testMockItem.getOper().equals("return+null") || testMockItem.getOper().equals("return+json")) {
                return completeReturnMock(testMockItem);
            } else if (testMockItem.getOper().equals("throw")) {
                throw new IOException(testMockItem.getExceptionMessage());
            }
        }

        List<MseMockRule> rules = MockRuleConstants.MOCK_RULES;
        SpringCloudMockItem item = matchRule(request, rules);
        // No general item means an ordinary request.
        if (item == null) { return execution.execute(request, body); }

        // "force" mocks without contacting the server. "return+callback" yields the placeholder
        // from invokeCallback, and an unrecognized operation falls to the real call at the end.
        if (item.getExecuteCondition().equals("force")) {
            if (item.getOper().equals("return+null") || item.getOper().equals("return+json")) {
                return completeReturnMock(item);
            } else if (item.getOper().equals("throw")) {
                throw new IOException(item.getExceptionMessage());
            } else if ("return+callback".equals(item.getOper())) {
                return invokeCallback(request, item);
            }
        } else if (item.getExecuteCondition().equals("exception")) {
            try {
                return execution.execute(request, body);
            } catch (Exception e) {
                if (item.getOper().equals("return+null") || item.getOper().equals("return+json")) {
                    return completeReturnMock(item);
                } else if (item.getOper().equals("throw")) {
                    // The original exception is dropped, and the caller sees only the configured
                    // message.
                    throw new IOException(item.getExceptionMessage());
                } else if ("return+callback".equals(item.getOper())) {
                    return invokeCallback(request, item);
                } else {
                    // 默认
                    return completeReturnMock(item);
                }
            }
        }
        // Reached for a "force" item with an unrecognized operation, or for an execute condition
        // that is neither "force" nor "exception".
        return execution.execute(request, body);
    }

    /**
     * Answers with status 405 and a fixed notice that custom callbacks are not supported for
     * RestTemplate, reusing the request's headers as the response headers.
     */
    private ClientHttpResponse invokeCallback(HttpRequest request, SpringCloudMockItem item) {
        return new RestTemplateMockResponse("暂不支持 RestTemplate 接口自定义回调", HttpStatus.METHOD_NOT_ALLOWED, request.getHeaders());
    }

    /**
     * Extracts the type names between the first "(" and the last ")". For example,
     * "m(int,java.lang.String)" gives {"int", "java.lang.String"} and "m()" gives an empty array.
     * Names are split on commas without trimming, so "(int, long)" yields " long".
     */
    public String[] parseParamType(String fullName) {
        int i = fullName.indexOf("(");
        int j = fullName.lastIndexOf(")");
        if (i + 1 == j) {
            return new String[0];
        } else {
            return fullName.substring(i + 1, j).split(",");
        }
    }

    /**
     * Returns null rather than an empty array when there are no types. Otherwise each name is
     * resolved in order by parseType2Class.
     */
    public Class<?>[] parseTypes2Class(String[] argTypes) {
        if (argTypes == null || argTypes.length == 0) {
            return null;
        }
        Class<?>[] cargs = new Class[argTypes.length];
        for (int i = 0; i < argTypes.length; i++) {
            cargs[i] = parseType2Class(argTypes[i]);
        }
        return cargs;
    }

    /**
     * Class.forName cannot load primitive type names, so "int" and the like throw
     * ClassNotFoundException and are mapped to primitive classes here. A name that is neither
     * loadable nor one of these eight primitives returns null.
     */
    public Class<?> parseType2Class(String argType) {
        Class<?> cArg = null;
        try {
            cArg = Class.forName(argType);
        } catch (ClassNotFoundException e) {
            if ("byte".equals(argType)) {
                return byte.class;
            } else if ("char".equals(argType)) {
                return char.class;
            } else if ("short".equals(argType)) {
                return short.class;
            } else if ("int".equals(argType)) {
                return int.class;
            } else if ("float".equals(argType)) {
                return float.class;
            } else if ("long".equals(argType)) {
                return long.class;
            } else if ("double".equals(argType)) {
                return double.class;
            } else if ("boolean".equals(argType)) {
                return boolean.class;
            }
        }
        return cArg;
    }
}
