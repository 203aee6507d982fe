/*
 * Sits in the Apache HttpClient 4.x execution chain and either answers a request from a configured
 * mock rule or hands it to the next ClientExecChain. execute() asks matchTestRule for the first
 * fitting rule item. A return operation builds a 200 response in completeReturnMock, and a throw
 * operation raises IOException. Every other outcome, including degraded mocking, no match or an
 * unexpected error, falls through to the delegate. Request bodies are read for matching through
 * bufferBody, which swaps a one-shot entity for an in-memory copy so the delegate can still send
 * it.
 */
package com.navercorp.pinpoint.plugin.micro.service.mock.wrappers;

import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.canary.HttpParamParser;
import com.navercorp.pinpoint.bootstrap.microservice.mock.MockRuleConstants;
import com.navercorp.pinpoint.bootstrap.microservice.mock.MseMockRule;
import com.navercorp.pinpoint.bootstrap.microservice.mock.SpringCloudMockItem;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.util.CollectionUtils;
import com.navercorp.pinpoint.common.util.StringUtils;
import com.navercorp.pinpoint.plugin.micro.service.mock.ApacheClientMockResponse;
import com.navercorp.pinpoint.plugin.micro.service.mock.Constants;
import com.navercorp.pinpoint.plugin.micro.service.mock.HttpRuleChecker;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.ProtocolVersion;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpExecutionAware;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.execchain.ClientExecChain;
import org.apache.http.util.EntityUtils;

public class ApacheHttpClient4XMockWrapper implements ClientExecChain {

	private final PLogger			LOGGER			= PLoggerFactory.getLogger(this.getClass());

	private HttpRuleChecker		httpRuleChecker		= new HttpRuleChecker();

	/**
	 * Next link in the chain; every request not answered by a mock goes to it, with its body
	 * possibly replaced by a buffered copy.
	 */
	private ClientExecChain	delegate;

	public ApacheHttpClient4XMockWrapper(ClientExecChain delegate) {
		this.delegate = delegate;
	}

	@Override
	public CloseableHttpResponse execute(HttpRoute route, HttpRequestWrapper request, HttpClientContext clientContext, HttpExecutionAware execAware)
			throws IOException, HttpException {
		if (DegradeCenter.degradeMock()) {
			return delegate.execute(route, request, clientContext, execAware);
		}
		try {
			final List<MseMockRule> testMockRules = MockRuleConstants.TEST_MOCK_RULES;

			final SpringCloudMockItem testMockItem = matchTestRule(request, testMockRules);
			if (testMockItem != null) {
				// An item whose operation is null or unknown is not mocked. A null makes equals
				// throw, which the generic catch logs before the real call runs; an unknown value
				// simply falls through.
				if (testMockItem.getOper().equals("return+null") || testMockItem.getOper().equals("return+json")) {
					return completeReturnMock(request, testMockItem);
				} else if (testMockItem.getOper().equals("throw")) {
					throw new IOException(testMockItem.getExceptionMessage());
				}
			}
		} catch (IOException e) {
			// Any IOException, including the one raised for a throw item, reaches the caller;
			// other exceptions are only logged.
			throw e;
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}

		return delegate.execute(route, request, clientContext, execAware);
	}

	private SpringCloudMockItem matchTestRule(final HttpRequestWrapper request, List<MseMockRule> rules) {
		try {
			if (CollectionUtils.isEmpty(rules)) {
				return null;
			}

			String path = request.getURI().getPath();
			// The method is the verb from the request line, so any verb can meet an item whose
			// method is all, while only GET, POST, PUT and DELETE match by name.
			String method = request.getRequestLine().getMethod();
			Map<String, List<String>> httpHeaders = convert(request.getAllHeaders());
			String bodyContent = "";
			// The body is read from the original HttpPost or HttpPut, after buffering, so reading
			// it leaves content for the delegate. A POST or PUT with no entity fails inside
			// bufferBody, and the request then counts as no match.
			if (request.getOriginal() instanceof HttpPost) {
				HttpPost httpPost = (HttpPost) request.getOriginal();
				HttpEntity httpEntity = httpPost.getEntity();
				bodyContent = EntityUtils.toString(bufferBody(request, httpPost, httpEntity));
			} else if (request.getOriginal() instanceof HttpPut) {
				HttpPut httpPut = (HttpPut) request.getOriginal();
				HttpEntity httpEntity = httpPut.getEntity();
				bodyContent = EntityUtils.toString(bufferBody(request, httpPut, httpEntity));
			}
			Map<String, List<String>> queryParams = HttpParamParser.parseQuery2Map(request.getURI().getQuery());

			for (MseMockRule rule : rules) {
				if (rule.getScMockItems() == null) {
					continue;
				}

				// The first hit across all rules wins, so an earlier broad item shadows later,
				// more specific ones.
				for (SpringCloudMockItem item : rule.getScMockItems()) {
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
							&& CollectionUtils.isEmpty(item.getArgumentMockItems())) {
						return item;
					}

					if (httpRuleChecker.check(path, httpHeaders, queryParams, bodyContent, item)) {
						return item;
					}
				}
			}
		} catch (Throwable e) {
			LOGGER.error("ApacheHttpClient 4.x Mock error: " + e.getMessage(), e);
		}

		return null;
	}

	private CloseableHttpResponse completeReturnMock(HttpRequestWrapper request, SpringCloudMockItem item) {
		// The mock waits for the item's timeout only inside the allowed range; an interrupt cuts
		// the wait short and keeps the thread's interrupt flag set.
		if (item.getTimeout() > Constants.TIMEOUT_LOWER_LIMIT && item.getTimeout() <= Constants.TIMEOUT_UPPER_LIMIT) {
			try {
				TimeUnit.MILLISECONDS.sleep(item.getTimeout());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}

		CloseableHttpResponse response = new ApacheClientMockResponse();
		// A null value leaves the response without an entity.
		HttpEntity httpEntity = item.getValue() == null ? null : new StringEntity(item.getValue(), ContentType.APPLICATION_JSON);
		response.setEntity(httpEntity);
		// Every mock answers with status 200, and the request's own headers are copied onto the
		// response unchanged.
		response.setStatusLine(new ProtocolVersion("HTTP", 1, 1), 200);
		response.setHeaders(request.getAllHeaders());
		return response;
	}

	private HttpEntity bufferBody(HttpRequestWrapper request, HttpEntityEnclosingRequest original, HttpEntity httpEntity)
			throws IOException {
		// A repeatable entity can be read again, so it is returned as is and nothing on the
		// request is replaced.
		if (httpEntity.isRepeatable()) {
			return httpEntity;
		}
		// The copy keeps the original framing: a chunked or unknown-length body is still sent chunked.
		final boolean chunked = httpEntity.isChunked() || httpEntity.getContentLength() < 0;
		// BufferedHttpEntity reads the whole body into memory once; the subclass only overrides
		// isChunked with the value captured above. For example, a stream of unknown length reports
		// -1, so the copy stays chunked even though its buffered length is known.
		HttpEntity buffered = new BufferedHttpEntity(httpEntity) {
			@Override
			public boolean isChunked() {
				return chunked;
			}
		};
		// The copy is set on both the original request and the wrapper, so whichever of them is
		// sent afterwards carries the buffered body rather than the consumed stream.
		original.setEntity(buffered);
		if (request instanceof HttpEntityEnclosingRequest) {
			((HttpEntityEnclosingRequest) request).setEntity(buffered);
		}
		return buffered;
	}

	/**
	 * Splits each header value on commas; for a header name that appears twice, the later value
	 * list overwrites the earlier one.
	 */
	private Map<String, List<String>> convert(Header[] allHeaders) {
		Map<String, List<String>> newMap = new HashMap();
		if ((allHeaders != null) && (allHeaders.length > 0)) {
			for (Header header : allHeaders) {
				newMap.put(header.getName(), Arrays.asList(StringUtils.split(header.getValue(), ",")));
			}
		} else {
			return newMap;
		}
		return newMap;
	}
}
