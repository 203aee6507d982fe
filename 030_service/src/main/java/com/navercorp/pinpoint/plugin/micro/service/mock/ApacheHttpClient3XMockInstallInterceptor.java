/*
 * Runs before HttpMethodDirector sends an HttpClient 3 request and uses reflection on the director
 * to build a mock wrapper from the request and its host configuration. Only when the wrapper
 * reports a rule match does it replace the director's connection and return the pooled connection
 * to its manager. Otherwise the request goes out on the real connection. Any failure is logged,
 * and the request proceeds unchanged.
 */
package com.navercorp.pinpoint.plugin.micro.service.mock;

import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.microservice.ClassLoadUtils;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.micro.service.mock.wrappers.ApacheHttpClient3XMockWrapper;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpMethod;

import java.lang.reflect.Field;

/**
 * Before an HttpClient 3 request is sent (HttpMethodDirector.executeWithRetry(HttpMethod)), puts an
 * ApacheHttpClient3XMockWrapper in place of the connection when a mock rule matches the request, and gives the
 * pooled connection back, so the request is answered by the rule without a socket.
 */
public class ApacheHttpClient3XMockInstallInterceptor implements AroundInterceptor {

    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    @Override
    public void before(Object target, Object[] args) {
        try {
            Field connField = ClassLoadUtils.getField(target.getClass(), "conn");
            HttpConnection conn = (HttpConnection) connField.get(target);
            // A connection already replaced on an earlier pass is left alone, so no second wrapper
            // is built for it.
            if (conn instanceof ApacheHttpClient3XMockWrapper) {
                return;
            }
            HostConfiguration hostConfiguration = (HostConfiguration) ClassLoadUtils.getField(ClassLoadUtils.getField(target.getClass(), "hostConfiguration"), target);
            ApacheHttpClient3XMockWrapper wrapper = new ApacheHttpClient3XMockWrapper((HttpMethod) args[0], hostConfiguration);
            // isMatch is read from the newly built wrapper, which settles the rule match while it
            // is constructed.
            if (Boolean.TRUE.equals(ClassLoadUtils.getField(ClassLoadUtils.getField(ApacheHttpClient3XMockWrapper.class, "isMatch"), wrapper))) {
                connField.set(target, wrapper);
                if (conn != null) {
                    // HttpClient 3 ignores releaseConnection on a locked connection, so the lock
                    // is cleared first; otherwise the real connection would not go back to the
                    // pool.
                    ClassLoadUtils.setField(ClassLoadUtils.getField(HttpConnection.class, "locked"), conn, false);
                    conn.releaseConnection();
                }
            }
        } catch (Throwable e) {
            LOGGER.error("fail to install the http client 3 mock: " + e.getMessage());
        }
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
    }
}
