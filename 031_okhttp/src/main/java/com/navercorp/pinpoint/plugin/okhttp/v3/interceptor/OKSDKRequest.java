/*
 * Wraps an OkHttp 3 request builder as an ISDKRequest. The intercepted target is read as an
 * HttpUrlGetter to resolve the endpoint. Header writes go to the builder. The scope invocation's
 * attachment shows whether tracing is active. Use isValidRequest first, since setRequestHeader
 * dereferences the builder directly.
 */
package com.navercorp.pinpoint.plugin.okhttp.v3.interceptor;

import com.navercorp.pinpoint.bootstrap.context.TraceId;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.ISDKRequest;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScopeInvocation;
import com.navercorp.pinpoint.bootstrap.pair.NameIntValuePair;
import com.navercorp.pinpoint.plugin.okhttp.v3.HttpUrlGetter;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class OKSDKRequest implements ISDKRequest {
    Request.Builder builder;
    InterceptorScopeInvocation interceptorScope;
    HttpUrlGetter storedUrl;

    public void setRequestHeader(String Name, String value) {
        builder.header(Name, value);
    }

    public OKSDKRequest(Object target, Request.Builder builder, InterceptorScopeInvocation interceptorScope) {
        // Throws ClassCastException if the target lacks HttpUrlGetter, failing at construction
        // rather than during getHostAndPort.
        this.storedUrl = (HttpUrlGetter) target;
        this.builder = builder;
        this.interceptorScope = interceptorScope;
    }

    public boolean isValidRequest() {
        return builder != null;
    }


    public boolean validateInterceptor() {
        if (interceptorScope != null
                && interceptorScope.getAttachment() != null
                && interceptorScope.getAttachment() instanceof TraceId) {
            return true;
        }
        return false;
    }

    @Override
    public NameIntValuePair<String> getHostAndPort() {
        HttpUrl url = this.storedUrl._$PINPOINT$_getHttpUrl();
        // If the getter returns no URL, or the URL has no host, the fallback pair is
        // UnknownHttpClient with port 0.
        if (url != null && url.host() != null) {
            int port = url.port();
            // A negative port becomes 0, so callers always see a non-negative port.
            if (port < 0) {
                port = 0;
            }
            return new NameIntValuePair(url.host(), port);
        } else {
            return new NameIntValuePair("UnknownHttpClient", 0);
        }
    }
}
