/*
 * Records a span event around an intercepted Redis call. Nothing is done before the call;
 * afterwards it stores method meta derived from the target and result, then the API descriptor, a
 * Redis destination and service type, and the thrown exception if any.
 */
package com.navercorp.pinpoint.plugin.redis.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.SpanEventSimpleAroundInterceptorForPlugin;
import com.navercorp.pinpoint.bootstrap.logging.PLogger;
import com.navercorp.pinpoint.bootstrap.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.redis.RedisConstants;
import com.navercorp.pinpoint.plugin.redis.response.RedisMethodInfoManager;

public class ResponseInterceptor extends SpanEventSimpleAroundInterceptorForPlugin {

        private static final PLogger LOGGER = PLoggerFactory.getLogger(ResponseInterceptor.class);

        public ResponseInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
            super(traceContext, descriptor);

        }

        @Override
        protected void doInBeforeTrace(SpanEventRecorder recorder, Object target, Object[] args) {
        }

        @Override
        protected void doInAfterTrace(SpanEventRecorder recorder, Object target, Object[] args, Object result, Throwable throwable) {

            // Method meta is recorded through the trace context before the standard span fields,
            // using the target, result and throwable of this call.
            RedisMethodInfoManager.recordByMethodMetaField(traceContext, target, result, throwable);

            recorder.recordApi(getMethodDescriptor());

            // The destination is always the REDIS service type name, not the actual host, so all
            // Redis calls share one destination.
            recorder.recordDestinationId(RedisConstants.REDIS.getName());

            recorder.recordServiceType(RedisConstants.REDIS);

            recorder.recordException(throwable);

        }
}
