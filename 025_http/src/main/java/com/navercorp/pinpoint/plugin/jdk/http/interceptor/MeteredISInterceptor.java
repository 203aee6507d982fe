package com.navercorp.pinpoint.plugin.jdk.http.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.annotation.Scope;
import com.navercorp.pinpoint.bootstrap.interceptor.annotation.TargetMethod;
import com.navercorp.pinpoint.bootstrap.interceptor.annotation.TargetMethods;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScope;

@Scope("sun.net.www.MeteredStream")
@TargetMethods({
        // The two read overloads are listed separately because targets are matched by parameter
        // types as well as by name.
        @TargetMethod(name = "read"),
        @TargetMethod(name = "read", paramTypes = {"byte[]", "int", "int"}),
        @TargetMethod(name = "close")
})
public class MeteredISInterceptor extends HttpUrlConnectionISInterceptor {
    public MeteredISInterceptor(TraceContext traceContext,
                                MethodDescriptor descriptor,
                                InterceptorScope scope) {
        super(traceContext, descriptor, scope);
    }
}
