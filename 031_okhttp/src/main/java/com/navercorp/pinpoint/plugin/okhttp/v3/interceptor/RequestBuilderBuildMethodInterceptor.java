/*
 * Wraps an okhttp3 Request.Builder in an OKSDKRequest for the shared build interceptor. OkHttp 3
 * has one builder layout, so no flag is needed. A wrapper that fails validateInterceptor() becomes
 * null, which makes the base class skip the builder.
 */
package com.navercorp.pinpoint.plugin.okhttp.v3.interceptor;

import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.ISDKRequest;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScope;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScopeInvocation;
import com.navercorp.pinpoint.plugin.okhttp.interceptor.AbstractRequestBuilderBuildMethodInterceptor;

import okhttp3.Request;

public class RequestBuilderBuildMethodInterceptor extends AbstractRequestBuilderBuildMethodInterceptor {

    public RequestBuilderBuildMethodInterceptor(TraceContext traceContext, InterceptorScope interceptorScope) {
        super(traceContext, interceptorScope);
    }

    @Override
    protected ISDKRequest newRequest(Object builder, InterceptorScopeInvocation invocation) {
        OKSDKRequest request = new OKSDKRequest(builder, (Request.Builder) builder, invocation);
        return request.validateInterceptor() ? request : null;
    }
}
