/*
 * Binds the shared call-execute interceptor to okhttp3.Response. Its code() is the status recorded
 * in after(), and a null or foreign result, as when execute() threw, gives 0.
 */
package com.navercorp.pinpoint.plugin.okhttp.v3.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScope;
import com.navercorp.pinpoint.plugin.okhttp.interceptor.AbstractCallExecuteMethodInterceptor;

import okhttp3.Response;

public class CallExecuteMethodInterceptor extends AbstractCallExecuteMethodInterceptor {

    public CallExecuteMethodInterceptor(TraceContext traceContext, MethodDescriptor descriptor, InterceptorScope interceptorScope) {
        super(traceContext, descriptor, interceptorScope);
    }

    @Override
    protected int getStatusCode(Object response) {
        return response instanceof Response ? ((Response) response).code() : 0;
    }
}
