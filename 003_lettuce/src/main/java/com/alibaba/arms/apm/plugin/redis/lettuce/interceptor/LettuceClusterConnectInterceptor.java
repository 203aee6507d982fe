/*
 * Records a span event for a com.lambdaworks Lettuce cluster connect call. Nothing happens before
 * the call; all the work is done after it, in the hook that receives a recorder from the base
 * class. The event carries the method, any thrown exception and the LETTUCE service type. The
 * target's seed URIs come through RedisClusterClientInitialUrisGetter, and their host and port
 * strings are joined with commas into one value that serves as both endpoint and destination id.
 */
package com.alibaba.arms.apm.plugin.redis.lettuce.interceptor;

import com.alibaba.arms.apm.plugin.redis.lettuce.LettuceConstants;
import com.alibaba.arms.apm.plugin.redis.lettuce.RedisClusterClientInitialUrisGetter;
import com.lambdaworks.redis.RedisURI;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.SpanEventSimpleAroundInterceptorForPlugin;
import com.navercorp.pinpoint.common.plugin.util.HostAndPort;

public class LettuceClusterConnectInterceptor extends SpanEventSimpleAroundInterceptorForPlugin {

    public LettuceClusterConnectInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        super(traceContext, descriptor);
    }

    @Override
    protected void doInBeforeTrace(SpanEventRecorder recorder, Object target, Object[] args) {
    }

    @Override
    protected void doInAfterTrace(SpanEventRecorder recorder, Object target, Object[] args, Object result, Throwable throwable) {
        recorder.recordApi(getMethodDescriptor());
        recorder.recordException(throwable);
        recorder.recordServiceType(LettuceConstants.LETTUCE);

        StringBuilder sb = new StringBuilder();
        // A target without the getter leaves the builder empty, so the value falls back to UNKNOWN
        // below.
        if (target instanceof RedisClusterClientInitialUrisGetter) {
            Iterable<RedisURI> uris = ((RedisClusterClientInitialUrisGetter) target)._$PINPOINT$_getInitialUris();
            for (RedisURI uri : uris) {
                sb.append(HostAndPort.toHostAndPortString(uri.getHost(), uri.getPort()));
                sb.append(",");
            }
        }
        String cluster = "UNKNOWN";
        // Every URI added a trailing comma, so the last character is dropped. Two URIs end as two
        // host and port entries with one comma between them, while no URIs keep UNKNOWN.
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
            cluster = sb.toString();
        }
        recorder.recordEndPoint(cluster);
        recorder.recordDestinationId(cluster);
    }
}
