/*
 * Stands in for a Commons HttpClient 3.x connection so that a request matching a configured mock
 * rule never reaches the network. The constructor picks the rule item once from the wrapped
 * HttpMethod. open() then does one of three things: it opens the real connection, it preloads a
 * canned HTTP response into the input stream, or it throws. The isMatch flag, set only in the
 * constructor, decides every override: when it is false each call goes to HttpConnection, and when
 * it is true writes and flushes are dropped and isStale and isProxied report true.
 */
package com.navercorp.pinpoint.plugin.micro.service.mock.wrappers;

import com.navercorp.pinpoint.bootstrap.microservice.ClassLoadUtils;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.canary.HttpParamParser;
import com.navercorp.pinpoint.bootstrap.microservice.mock.MockRuleConstants;
import com.navercorp.pinpoint.bootstrap.microservice.mock.MseMockRule;
import com.navercorp.pinpoint.bootstrap.microservice.mock.SpringCloudMockItem;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.util.ArrayUtils;
import com.navercorp.pinpoint.common.util.CollectionUtils;
import com.navercorp.pinpoint.common.util.StringUtils;
import com.navercorp.pinpoint.plugin.micro.service.mock.Constants;
import com.navercorp.pinpoint.plugin.micro.service.mock.HttpRuleChecker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.lang.text.StrSubstitutor;
import org.apache.http.client.utils.DateUtils;

public class ApacheHttpClient3XMockWrapper extends HttpConnection {

	private final PLogger	LOGGER			= PLoggerFactory.getLogger(this.getClass());

	private HttpRuleChecker			httpRuleChecker		= new HttpRuleChecker();

	/**
	 * Stays false when mocking is degraded or no item matched; testMockItem then stays null, and
	 * open() only reads it on the matched branches.
	 */
	private boolean							isMatch;

	private HttpMethod					httpMethod;

	private SpringCloudMockItem	testMockItem;

	public ApacheHttpClient3XMockWrapper(final HttpMethod httpMethod, final HostConfiguration hc) {
		super(hc);
		this.httpMethod = httpMethod;
		super.setLocked(true);
		// With mocking degraded the wrapper behaves as a plain HttpConnection, and no rule is
		// consulted for this request.
		if (DegradeCenter.degradeMock()) {
			isMatch = false;
			return;
		}

		final List<MseMockRule> testMockRules = MockRuleConstants.TEST_MOCK_RULES;

		final SpringCloudMockItem testMockItem = matchTestRule(this.httpMethod, testMockRules);
		if (testMockItem != null) {
			isMatch = true;
			this.testMockItem = testMockItem;
		}
	}

	@Override
	public void open() throws IOException {
		// A return mock is chosen for the two return operations and also for any other operation
		// that carries a non-empty value. The throw case is only reached after that, so a throw
		// item that has a value returns the value instead of failing.
		if (!isMatch) {
			super.open();
		} else if (StringUtils.equals(testMockItem.getOper(), "return+null")
				|| StringUtils.equals(testMockItem.getOper(), "return+json")
				|| StringUtils.isNotEmpty(testMockItem.getValue())) {
			completeReturnMock(this.httpMethod, this.testMockItem);
		} else if (testMockItem.getOper().equals("throw")) {
			throw new IOException(testMockItem.getExceptionMessage());
		}
		// The connection is marked open after a mock response as well, so later checks of isOpen
		// see an open connection without a socket having been created.
		super.isOpen = true;
	}

	@Override
	protected boolean isStale() throws IOException {
		if (!isMatch) {
			return super.isStale();
		}
		return true;
	}

	@Override
	public boolean isProxied() {
		if (!isMatch) {
			return super.isProxied();
		}
		return true;
	}

	@Override
	public void write(byte[] data, int offset, int length) throws IOException, IllegalStateException {
		// On a match the request bytes are discarded, since no socket was opened to receive them.
		if (!isMatch) {
			super.write(data, offset, length);
		}
	}

	@Override
	public void flushRequestOutputStream() throws IOException {
		if (!isMatch) {
			super.flushRequestOutputStream();
		}
	}

	/**
	 * Returns the first item, in rule order and then item order, that matches either by HTTP
	 * method and exact path with no argument items, or through HttpRuleChecker on path, headers,
	 * query and body. Any error is logged and treated as no match.
	 */
	private SpringCloudMockItem matchTestRule(final HttpMethod request, List<MseMockRule> rules) {
		try {
			if (CollectionUtils.isEmpty(rules)) {
				return null;
			}

			String path = request.getURI().getPath();
			String method = "";
			Map<String, List<String>> httpHeaders = convert(request.getRequestHeaders());
			String bodyContent = "";
			// The method name comes from the HttpMethod subclass. Any other type leaves it empty,
			// and HEAD can only meet items whose method is all.
			if (request instanceof GetMethod) {
				method = "GET";
			} else if (request instanceof PostMethod) {
				method = "POST";
				PostMethod httpMethod = (PostMethod) request;
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// Only a repeatable entity is copied, so reading it here does not use up a body
				// that must still be sent; otherwise the compared body is empty. The bytes are
				// decoded with the platform default charset.
				if (httpMethod.getRequestEntity().isRepeatable()) {
					httpMethod.getRequestEntity().writeRequest(bos);
				}
				bodyContent = new String(bos.toByteArray());
			} else if (request instanceof PutMethod) {
				method = "PUT";
				PutMethod httpMethod = (PutMethod) request;
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				if (httpMethod.getRequestEntity().isRepeatable()) {
					httpMethod.getRequestEntity().writeRequest(bos);
				}
				bodyContent = new String(bos.toByteArray());
			} else if (request instanceof DeleteMethod) {
				method = "DELETE";
			} else if (request instanceof HeadMethod) {
				method = "HEAD";
			}
			Map<String, List<String>> queryParams = HttpParamParser.parseQuery2Map(request.getQueryString());
			SpringCloudMockItem returnItem = null;
			for (MseMockRule rule : rules) {
				if (rule.getScMockItems() == null) {
					continue;
				}

				for (SpringCloudMockItem item : rule.getScMockItems()) {
					// An item without argument conditions is taken by method and exact path alone;
					// when this test fails, the same item still gets the finer check below.
					if (((StringUtils.equalsIgnoreCase(method, "get")
							&& StringUtils.equalsIgnoreCase(item.getMethod(), "get"))
							|| (StringUtils.equalsIgnoreCase(method, "post")
									&& StringUtils.equalsIgnoreCase(item.getMethod(), "post"))
							|| (StringUtils.equalsIgnoreCase(method, "put")
									&& StringUtils.equalsIgnoreCase(item.getMethod(), "put"))
							|| (StringUtils.equalsIgnoreCase(method, "delete")
									&& StringUtils.equalsIgnoreCase(item.getMethod(), "delete"))
							|| StringUtils.equalsIgnoreCase("all", item.getMethod()))
							&& StringUtils.isNotEmpty(item.getPath()) && StringUtils.equals(path, item.getPath())
							&& org.apache.commons.collections.CollectionUtils.isEmpty(item.getArgumentMockItems())) {
						return item;
					}

					if (httpRuleChecker.check(path, httpHeaders, queryParams, bodyContent, item)) {
						return item;
					}
				}
			}
		} catch (Throwable e) {
			LOGGER.error("ApacheHttpClient 3.x Mock error: " + e.getMessage(), e);
		}

		return null;
	}

	private void completeReturnMock(HttpMethod request, SpringCloudMockItem item) throws UnsupportedEncodingException {
		// The delay applies only when the timeout is above the lower limit and at most the upper
		// limit; otherwise the answer comes at once. An interrupt ends the wait early and restores
		// the interrupt flag.
		if (item.getTimeout() > Constants.TIMEOUT_LOWER_LIMIT && item.getTimeout() <= Constants.TIMEOUT_UPPER_LIMIT) {
			try {
				TimeUnit.MILLISECONDS.sleep(item.getTimeout());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		String response;
		Map<String, String> httpMessageValue = new HashMap<>();
		
		// Raw response text that HttpClient parses back from the input stream. The status is
		// always 200, and ${body} becomes the item value, or empty when it is null.
		String		HTTP_MESSAGE	= "HTTP/1.1 ${code} \n" + "${header}"
				+ "Content-Type: application/json;charset=utf-8\n" + 
				"Content-Language: en-US\n" + 
				"Transfer-Encoding: chunked\n\n"
				+ "${length}\r\n" + "${body}" + "\r\n0\r\n\r\n";
		httpMessageValue.put("code", "200");
		Map<String, List<String>> apacheHeader = new HashMap<>();
		StringBuilder HTTP_HEADER =new StringBuilder();
		// Request headers are echoed back as response headers, followed by a Date header in HTTP
		// date format.
		if (!ArrayUtils.isEmpty(request.getRequestHeaders())) {
			for (Header header : request.getRequestHeaders()) {
				HTTP_HEADER.append(header.getName()).append(": ").append(header.getValue()).append("\n");
			}
		}
		HTTP_HEADER.append("Date: ").append(DateUtils.formatDate(new Date())).append("\n");
		httpMessageValue.put("header",HTTP_HEADER.toString());  
		String body = item.getValue() == null ? "" : item.getValue();
		// The chunk size is the hex count of UTF-8 bytes, not characters: a 26-byte ASCII body
		// gives 1a, and a body of the single character é gives 2.
		httpMessageValue.put("length", Integer.toHexString(body.getBytes("UTF-8").length));
		httpMessageValue.put("body", body);
		  response = StrSubstitutor.replace(HTTP_MESSAGE, httpMessageValue); 
		
		// the canned response is read back through the connection's input stream
		Field field = ClassLoadUtils.findField(this.getClass(), "inputStream");
		field.setAccessible(true);
		// The whole message is encoded as UTF-8 here, which matches the byte count used for the
		// chunk size.
		ClassLoadUtils.setField(field, this, new ByteArrayInputStream(response.getBytes("UTF-8")));

		// For POST and PUT, the method's request entity is set to null through reflection, so the
		// method no longer holds the body once the mock has answered.
		if (StringUtils.equalsIgnoreCase(httpMethod.getName(), "post")
				|| StringUtils.equalsIgnoreCase(httpMethod.getName(), "put")) {
			Field requestEntityField = ClassLoadUtils.findField(EntityEnclosingMethod.class, "requestEntity");
			requestEntityField.setAccessible(true);
			ClassLoadUtils.setField(requestEntityField, httpMethod, null);
		}
	}

	/**
	 * Each header value is split on commas into a list. A repeated header name keeps only its last
	 * occurrence, because put replaces the earlier entry. Null or empty input gives an empty map.
	 */
	private Map<String,List<String>> convert(Header[] allHeaders) {
		Map<String,List<String>> newMap = new HashMap();
		if ((allHeaders !=null) && (allHeaders.length >0)) {
			for (Header header : allHeaders) {
				newMap.put(header.getName(), Arrays.asList(StringUtils.split(header.getValue(),",")));
			}
		}else {
			return newMap;
		}
		return newMap;
	}

}
