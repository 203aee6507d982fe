/*
 * Picks the ISDKRequest wrapper for an OkHttp 2 Request.Builder by the httpUrl flag fixed at
 * construction, so one instance serves one builder layout. A wrapper is handed on only if
 * validateInterceptor() passes; otherwise null tells the base interceptor to skip the builder.
 */
package com.navercorp.pinpoint.plugin.okhttp.v2.interceptor;

import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.ISDKRequest;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScope;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScopeInvocation;
import com.navercorp.pinpoint.plugin.okhttp.interceptor.AbstractRequestBuilderBuildMethodInterceptor;
import com.squareup.okhttp.Request;

/**
 * OkHttp 2.4+ builders keep an HttpUrl (OKSDKRequest); 2.0-2.3 builders a java.net.URL (OK20SDKRequest).
 */
public class RequestBuilderBuildMethodInterceptor extends AbstractRequestBuilderBuildMethodInterceptor {

    private final boolean httpUrl;

    public RequestBuilderBuildMethodInterceptor(TraceContext traceContext, InterceptorScope interceptorScope, boolean httpUrl) {
        super(traceContext, interceptorScope);
        this.httpUrl = httpUrl;
    }

    @Override
    protected ISDKRequest newRequest(Object builder, InterceptorScopeInvocation invocation) {
        if (httpUrl) {
            // The builder is passed twice: once as the untyped target and once as the typed
            // Request.Builder.
            OKSDKRequest request = new OKSDKRequest(builder, (Request.Builder) builder, invocation);
            return request.validateInterceptor() ? request : null;
        }
        OK20SDKRequest request = new OK20SDKRequest(builder, (Request.Builder) builder, invocation);
        return request.validateInterceptor() ? request : null;
    }
}
