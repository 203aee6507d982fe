/*
 * Adapts an Apache HttpClient 4 request to the ISDKRequest interface so headers can be written
 * onto it and the target host and port read back. Host and port are not taken from the request;
 * they come from an HttpCallContext attached to the current invocation of the shared interceptor
 * scope, so they are only available while that invocation is active and carries the attachment.
 */
package com.navercorp.pinpoint.plugin.httpclient4.interceptor;

import com.navercorp.pinpoint.bootstrap.interceptor.scope.ISDKRequest;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScope;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScopeInvocation;
import com.navercorp.pinpoint.bootstrap.pair.NameIntValuePair;
import com.navercorp.pinpoint.plugin.httpclient4.HttpCallContext;

import org.apache.http.HttpRequest;

public class Http4Request implements ISDKRequest {
    private HttpRequest httpRequest;
    private final InterceptorScope interceptorScope;

    public Http4Request(HttpRequest httpRequest, InterceptorScope interceptorScope) {

        this.httpRequest = httpRequest;
        this.interceptorScope = interceptorScope;
    }

    @Override
    public void setRequestHeader(String name, String value) {
        httpRequest.setHeader(name, value);
    }

    @Override
    public boolean isValidRequest() {
        if (httpRequest != null && httpRequest instanceof HttpRequest) {
            return true;
        }

        return false;
    }

    @Override
    public NameIntValuePair<String> getHostAndPort() {
        return getHostAndPort(this.interceptorScope);
    }

    public static NameIntValuePair<String> getHostAndPort(InterceptorScope interceptorScope) {

        {
            InterceptorScopeInvocation invocation = interceptorScope.getCurrentInvocation();
            // Returns null when there is no current invocation, or its attachment is missing or
            // not an HttpCallContext, so callers must handle null.
            if (invocation != null && invocation.getAttachment() != null && invocation.getAttachment() instanceof HttpCallContext) {
                HttpCallContext callContext = (HttpCallContext) invocation.getAttachment();
                return new NameIntValuePair<String>(callContext.getHost(), callContext.getPort());
            }
            return null;
        }
    }
}
