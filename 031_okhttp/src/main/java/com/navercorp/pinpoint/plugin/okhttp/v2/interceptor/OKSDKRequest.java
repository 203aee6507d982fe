/*
 * Bridges an OkHttp 2 request to ISDKRequest, using the intercepted target as an HttpUrlGetter
 * whose HttpUrl supplies host and port. Headers go into the held Request.Builder. The scope
 * invocation decides whether a trace is active. A missing URL or host is reported as
 * UnknownHttpClient with port 0.
 */
package com.navercorp.pinpoint.plugin.okhttp.v2.interceptor;

import com.navercorp.pinpoint.bootstrap.context.TraceId;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.ISDKRequest;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScopeInvocation;
import com.navercorp.pinpoint.bootstrap.pair.NameIntValuePair;
import com.navercorp.pinpoint.plugin.okhttp.v2.HttpUrlGetter;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Request;

public class OKSDKRequest implements ISDKRequest {
    Request.Builder builder;
    InterceptorScopeInvocation interceptorScope;
    HttpUrlGetter storedUrl;
    
    /**
     * Request.Builder.header replaces any value already set under that name, so repeated calls
     * leave one header rather than duplicates.
     */
    public void setRequestHeader(String Name, String value) { builder.header(Name, value); }
    
    public OKSDKRequest(Object target, Request.Builder builder, InterceptorScopeInvocation interceptorScope) { 
        this.storedUrl = (HttpUrlGetter)target;
        this.builder = builder;
        this.interceptorScope = interceptorScope;
    }
    
    public boolean isValidRequest() { return builder != null; }
    
    
    public boolean validateInterceptor() {
        if (interceptorScope != null &&
                interceptorScope.getAttachment() != null &&
                interceptorScope.getAttachment() instanceof TraceId
                ) {
            return true;
        }
         return false;
    }
    
    @Override
    public NameIntValuePair<String> getHostAndPort() {
        HttpUrl url = this.storedUrl._$PINPOINT$_getHttpUrl();
        if (url != null && url.host() != null) {
            int port = url.port();
            // A negative port is clamped to 0, matching the port 0 used in the unknown-host
            // fallback below.
            if (port < 0) { port = 0; }
            return new NameIntValuePair(url.host(), port);
        } else {
            return new NameIntValuePair("UnknownHttpClient", 0);
        }
    }
}
