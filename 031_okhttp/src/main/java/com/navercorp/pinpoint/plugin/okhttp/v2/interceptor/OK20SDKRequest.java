/*
 * Adapts an OkHttp 2 request under construction to ISDKRequest. It holds the intercepted target,
 * read as a UrlGetter to find the destination URL, the Request.Builder that headers are written
 * into, and the current interceptor scope invocation. Callers should check isValidRequest before
 * setRequestHeader, since header writes fail on a null builder.
 */
package com.navercorp.pinpoint.plugin.okhttp.v2.interceptor;

import com.navercorp.pinpoint.bootstrap.context.TraceId;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.ISDKRequest;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScopeInvocation;
import com.navercorp.pinpoint.bootstrap.pair.NameIntValuePair;
import com.navercorp.pinpoint.plugin.okhttp.v2.UrlGetter;
import com.squareup.okhttp.Request;

import java.net.URL;

public class OK20SDKRequest implements ISDKRequest {
    Request.Builder builder;
    InterceptorScopeInvocation interceptorScope;
    UrlGetter storedUrl;
    
    public void setRequestHeader(String Name, String value) { builder.header(Name, value); }
    
    public OK20SDKRequest(Object target, Request.Builder builder, InterceptorScopeInvocation interceptorScope) { 
        // The cast throws ClassCastException if the target does not implement UrlGetter, so a
        // wrong target fails at construction rather than later in getHostAndPort.
        this.storedUrl = (UrlGetter)target;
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
        URL url = this.storedUrl._$PINPOINT$_getUrl();
        if (url != null && url.getHost() != null) {
            int port = url.getPort();
            if (port < 0) { port = 0; }
            return new NameIntValuePair(url.getHost(), port);
        } else {
            return new NameIntValuePair("UnknownHttpClient", 0);
        }
    }
}
