/*
 * Records a span event for each call routed through an io.lettuce invocation handler, whose
 * arguments are the proxy, the Method and the call's argument array. The connection comes from
 * LettuceInvocationHandlerConnectionGetter_V5_X. The endpoint string that the V5_X connect
 * interceptor stamped on it through EndPointAccessor is read back and recorded as both destination
 * id and endpoint. The call text, with the endpoint on a second line, is stored under ARGS0.
 */
package com.alibaba.arms.apm.plugin.redis.lettuce.interceptor;

import com.alibaba.arms.apm.plugin.redis.lettuce.EndPointAccessor;
import com.alibaba.arms.apm.plugin.redis.lettuce.LettuceConstants;
import com.alibaba.arms.apm.plugin.redis.lettuce.LettuceInvocationHandlerConnectionGetter_V5_X;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.SpanEventSimpleAroundInterceptorForPlugin;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.trace.AnnotationKey;

import io.lettuce.core.api.StatefulConnection;

import java.lang.reflect.Method;

public class LettuceInvocationHandlerInterceptor_V5_X extends SpanEventSimpleAroundInterceptorForPlugin {

    private PLogger logger = PLoggerFactory.getLogger(this.getClass());

    public LettuceInvocationHandlerInterceptor_V5_X(TraceContext traceContext, MethodDescriptor descriptor) {
        super(traceContext, descriptor);
    }

    @Override
    protected void doInBeforeTrace(SpanEventRecorder recorder, Object target, Object[] args) {
    }

    @Override
    protected void doInAfterTrace(SpanEventRecorder recorder, Object target, Object[] args, Object result, Throwable throwable) {
        recorder.recordApi(getMethodDescriptor());
        StatefulConnection connection = null;
        // Stays empty when the target lacks the getter, the connection is null, or the connection
        // lacks EndPointAccessor.
        String endpoint = "";
        if (target instanceof LettuceInvocationHandlerConnectionGetter_V5_X) {
            connection = ((LettuceInvocationHandlerConnectionGetter_V5_X) target)._$PINPOINT$_getConnection();
        }

        if (connection != null && connection instanceof EndPointAccessor) {
            endpoint = ((EndPointAccessor) connection)._$PINPOINT$_getEndPoint();
        }
        recorder.recordException(throwable);
        recorder.recordDestinationId(endpoint);
        recorder.recordEndPoint(endpoint);
        recorder.recordServiceType(LettuceConstants.LETTUCE);

        Object proxyObject = args[0];
        Method method = (Method) args[1];
        // A no-argument call passes a null array, which becomes an empty array so the loop and the
        // length check work.
        Object[] methodArgs = args[2] == null ? new Object[0] : (Object[]) args[2];
        StringBuilder sb = new StringBuilder();
        sb.append(proxyObject.toString());
        sb.append(".");
        sb.append(method.getName()+"(");
        // Each argument is quoted and followed by a comma. For example, set with k and v renders
        // as the proxy text then .set("k","v") once the last comma is dropped.
        for (Object arg : methodArgs) {
            sb.append("\""+String.valueOf(arg)+"\",");
        }
        // drop the trailing comma after the last argument
        if (methodArgs.length > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append(")");
        // Appends the endpoint on its own line, so an unstamped connection yields a bare endpoint=
        // line.
        sb.append("\nendpoint=" + endpoint);

        recorder.recordAttribute(AnnotationKey.ARGS0, sb.toString());
    }
}
