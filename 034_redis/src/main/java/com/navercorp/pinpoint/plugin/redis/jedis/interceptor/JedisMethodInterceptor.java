/*
 * Wraps each Jedis command in a span event and carries the reply size through the shared scope.
 * Before the command it makes sure the scope holds a CommandContext attachment, so reply readers
 * running inside the command can store a size there. After it, the call is recorded for replay,
 * then the API, end point, destination, service type and exception go to the span event, and
 * REDIS_IO is added only when a size was stored.
 */
package com.navercorp.pinpoint.plugin.redis.jedis.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.SpanEventSimpleAroundInterceptorForPlugin;
import com.navercorp.pinpoint.bootstrap.interceptor.scope.InterceptorScope;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.plugin.redis.CommandContextFactory;
import com.navercorp.pinpoint.plugin.redis.EndPointAccessor;
import com.navercorp.pinpoint.plugin.redis.RedisConstants;
import com.navercorp.pinpoint.plugin.redis.jedis.CommandContext;
import com.navercorp.pinpoint.plugin.redis.response.RedisMethodInfoManager;

/**
 * Records a Jedis command (or a pipelined one) as a REDIS span event with the client's end point and the size of the
 * reply it read (REDIS_IO), and records the call for replay.
 */
public class JedisMethodInterceptor extends SpanEventSimpleAroundInterceptorForPlugin {

    /**
     * The REDIS_SCOPE shared with the reply interceptors on Connection.
     */
    private final InterceptorScope interceptorScope;

    public JedisMethodInterceptor(TraceContext traceContext, MethodDescriptor descriptor, InterceptorScope interceptorScope) {
        super(traceContext, descriptor);
        this.interceptorScope = interceptorScope;
    }

    @Override
    protected void doInBeforeTrace(SpanEventRecorder recorder, Object target, Object[] args) {
        // Created before the command body runs, so a reply read during it finds a context for its
        // size; an attachment already present is kept.
        interceptorScope.getCurrentInvocation().getOrCreateAttachment(CommandContextFactory.COMMAND_CONTEXT_FACTORY);
    }

    @Override
    protected void doInAfterTrace(SpanEventRecorder recorder, Object target, Object[] args, Object result, Throwable throwable) {
        // The call's arguments, result and exception are handed over for replay before the span
        // event is filled.
        RedisMethodInfoManager.recordOrSaveInfo(traceContext, getMethodDescriptor(), args, result, throwable);
        recorder.recordApi(getMethodDescriptor());
        if (target instanceof EndPointAccessor) {
            // Clients built through an unintercepted constructor carry no end point set by this
            // plug-in.
            recorder.recordEndPoint(((EndPointAccessor) target)._$PINPOINT$_getEndPoint());
        }
        recorder.recordDestinationId(RedisConstants.REDIS.getName());
        recorder.recordServiceType(RedisConstants.REDIS);
        recorder.recordException(throwable);
        Object attachment = interceptorScope.getCurrentInvocation().getAttachment();
        // -1 means no reply was read, so nothing is added; a size of 0 is still recorded.
        if (attachment instanceof CommandContext && ((CommandContext) attachment).getResultSize() >= 0) {
            recorder.recordAttribute(AnnotationKey.REDIS_IO, ((CommandContext) attachment).getResultSize());
        }
    }
}
