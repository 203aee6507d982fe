/*
 * After the intercepted call on a Dubbo Result completes, writes this agent's monitoring group and
 * project id into the result's attachments. It uses the same header keys that InterceptorUtil
 * reads from invocation attachments to compare a peer's group and project with its own.
 */
package com.navercorp.pinpoint.plugin.dubbo.interceptor;

import com.alibaba.dubbo.rpc.Result;
import com.navercorp.pinpoint.bootstrap.context.Header;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.interceptor.annotation.IgnoreMethod;

import java.util.Map;

public class ResultConstructInterceptor implements AroundInterceptor {

    protected MethodDescriptor methodDescriptor;
    protected TraceContext traceContext;

    public ResultConstructInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        this.traceContext = traceContext;
        methodDescriptor = descriptor;
    }

    @Override
    @IgnoreMethod
    public void before(Object target, Object[] args) {
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        // Runs whether or not the call threw, and put replaces any values already held under these
        // two keys.
        Result prcResult =  (Result)target;
        Map<String, String> attachments = prcResult.getAttachments();
        attachments.put(Header.HTTP_MONITORING_GROUP.toString(), traceContext.getMonitoringGroup());
        attachments.put(Header.PROJECT_ID.toString(), traceContext.getProjectID());
    }


}
