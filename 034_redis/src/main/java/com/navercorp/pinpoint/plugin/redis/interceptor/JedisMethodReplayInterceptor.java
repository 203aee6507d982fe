/*
 * Replays intercepted Jedis calls from stored data instead of running them. replay(target,
 * returnType, args) looks up the method's MethodInfo, may answer skipped methods at once, and
 * otherwise builds a YitEventRepeater, handing it this object as the ReplayService whose
 * replay(YitEventRepeater) produces the value. That method fetches the recorded event by a key
 * built from method meta and arguments and decodes its result into the declared return type.
 * Methods returning a Jedis Response get a Response whose value is produced by the repeater only
 * when it is built.
 */
package com.navercorp.pinpoint.plugin.redis.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDatasource;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDecoder;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayEvent;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayKeyBuilder;
import com.navercorp.pinpoint.bootstrap.interceptor.replay.AllArgReplayInterceptor;
import com.navercorp.pinpoint.bootstrap.interceptor.replay.ThrowThrowable;
import com.navercorp.pinpoint.bootstrap.logging.PLogger;
import com.navercorp.pinpoint.bootstrap.logging.PLoggerFactory;
import com.navercorp.pinpoint.bootstrap.repeater.DataFromRecorder;
import com.navercorp.pinpoint.bootstrap.repeater.MethodInfo;
import com.navercorp.pinpoint.bootstrap.repeater.ReplayService;
import com.navercorp.pinpoint.bootstrap.repeater.YitEventRepeater;
import com.navercorp.pinpoint.bootstrap.repeater.YitRepeater;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.plugin.redis.response.RedisMethodInfoManager;
import com.navercorp.pinpoint.plugin.redis.response.ReplaySkipMethod;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import redis.clients.jedis.Builder;
import redis.clients.jedis.Response;

public class JedisMethodReplayInterceptor implements AllArgReplayInterceptor, ReplayService {
    private final static PLogger LOGGER = PLoggerFactory.getLogger(JedisMethodReplayInterceptor.class);
    /**
     * Stateless and shared by all instances; it tags the span event with where a replay result
     * came from.
     */
    private static final DataFromRecorder REDIS_DATA_FROM_RECORDER = new RedisDataFromRecorder();
    private final MethodDescriptor descriptor;
    private final TraceContext traceContext;

    private final YitEventRepeater.Builder yitEventRepeaterBuilder;

    public JedisMethodReplayInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        this.descriptor = descriptor;
        this.traceContext = traceContext;

        // The label matches the prefix RedisDataFromRecorder writes, so both parts of a replay
        // carry the same tag.
        this.yitEventRepeaterBuilder = YitEventRepeater.newBuilder(traceContext, descriptor, this, "YIT-REPLAY(REDIS)");
    }


    @Override
    public Object replay(Object target, String returnType, Object[] args) {
        final MethodInfo methodInfo = RedisMethodInfoManager.METHOD_META_RECORDER.getOrCreate(descriptor);
        // Without method metadata nothing is replayed and the not-replay marker goes back to the
        // caller.
        if (methodInfo == null) {
            return YitRepeater.getNotReplayResult();
        }

        if (methodInfo.isSkip()) {
            // Skipped methods have a static result; if that result is itself the not-replay
            // marker, the replay is abandoned.
            Object returnObj = ReplaySkipMethod.SKIP_METHOD.getReturnObj(descriptor.getMethodName()).create(target);
            if (YitRepeater.isNotReplayResult(returnObj)) {
                return YitRepeater.getNotReplayResult();
            }
            // Outside a sampled trace the static result is returned directly, so no repeater is
            // built and nothing is recorded.
            if (traceContext.currentTraceObject() == null || !traceContext.currentTraceObject().canSampled()) {
                return returnObj;
            }

        }

        YitEventRepeater yitEventRepeater = yitEventRepeaterBuilder.build(target, returnType, args);
        // Non-Response return types are replayed immediately.
        if (!isReturnResponse(methodInfo)) {
            return yitEventRepeater.replay();
        }
        // The repeater is stored as the Response data and RepeaterResultBuilder runs it when Jedis
        // builds the value, so the lookup happens then rather than now.
        final Response response = new Response(new RepeaterResultBuilder<>(yitEventRepeater));
        response.set(yitEventRepeater);
        return response;
    }


    @Override
    public Object replay(YitEventRepeater yitEventRepeater) {
        final MethodInfo methodInfo = RedisMethodInfoManager.METHOD_META_RECORDER.getOrCreate(descriptor);
        // Skipped methods record that their result is static and never query the replay
        // datasource.
        if (methodInfo.isSkip()) {
            REDIS_DATA_FROM_RECORDER.recordDataFrom(yitEventRepeater.getTrace(), "Static Replay Result");

            return castSkipResult(yitEventRepeater.getTarget(), yitEventRepeater.getReturnType());

        }

        final ReplayDatasource replayDatasoucre = traceContext.getReplayContext().getReplayDatasource();
        final ReplayKeyBuilder keyBuilder = replayDatasoucre.newKeyBuilder();
        RedisMethodInfoManager.setMeta(keyBuilder, methodInfo, yitEventRepeater.getArgs());
        ReplayEvent replayEvent = YitRepeater.getReplayEvent(yitEventRepeater.getTrace(), replayDatasoucre, keyBuilder, REDIS_DATA_FROM_RECORDER);
        Object resultObj = replayEvent.getApiResult();

        // Both the generic and raw return types are passed so castBody can tell a Response apart
        // and unwrap its type argument.
        return castBody(replayDatasoucre.getReplayDecoder(), resultObj, methodInfo.getGenericReturnType(), methodInfo.getReturnType());
    }

    /**
     * Returns the static result for a skipped method.
     */
    public Object castSkipResult(Object target, String returnType) {
        // A void method yields the replay context's null-return value instead of a static object.
        if ("void".equals(returnType)) {
            return traceContext.getReplayContext().nullReturn();
        }

        return ReplaySkipMethod.SKIP_METHOD.getReturnObj(descriptor.getMethodName()).create(target);
    }


    public Object castBody(ReplayDecoder replayDecoder, Object resultObj, Type genericReturnType, Class returnType) throws ThrowThrowable {
        // A missing recorded result maps to the null-return sentinel, which RepeaterResultBuilder
        // later turns into a Java null.
        if (resultObj == null) {
            return traceContext.getReplayContext().nullReturn();
        }

        // Non-Response results decode straight into the full generic return type, e.g. a
        // List<String> method decodes as List<String>.
        if (!Response.class.isAssignableFrom(returnType)) {
            return replayDecoder.convertBodyValue(resultObj, genericReturnType);
        }

        // A raw Response has no type argument to decode into, so it is rejected through
        // YitRepeater.throwRuntimeException.
        if (!(genericReturnType instanceof ParameterizedType)) {
            YitRepeater.throwRuntimeException("the Response genericReturnType is not instanceof ParameterizedType");
        }
        ParameterizedType parameterizedType = (ParameterizedType) genericReturnType;
        // For Response<String> the first type argument, String, becomes the decode target.
        Type type = parameterizedType.getActualTypeArguments()[0];
        return replayDecoder.convertBodyValue(resultObj, type);
    }

    public boolean isReturnResponse(MethodInfo methodInfo) {
        return Response.class.isAssignableFrom(methodInfo.getReturnType());
    }


    /**
     * Jedis builder that ignores the data passed to build and runs the repeater instead; it is an
     * inner class because isNull needs the enclosing traceContext.
     */
    class RepeaterResultBuilder<T> extends Builder<T> {
        private final YitEventRepeater yitEventRepeater;

        public RepeaterResultBuilder(YitEventRepeater yitEventRepeater) {
            this.yitEventRepeater = yitEventRepeater;
        }


        private boolean isNull(Object result) {
            // Identity comparison against the replay context's null-return sentinel, not equals.
            return result == traceContext.getReplayContext().nullReturn();
        }


        @Override
        public T build(Object data) {
            Object result = yitEventRepeater.replay();
            // The sentinel becomes a real null for Response callers; any other result is cast to T
            // unchecked.
            if (isNull(result)) return null;
            return (T) result;
        }
    }

    static class RedisDataFromRecorder implements DataFromRecorder {

        @Override
        public void recordDataFrom(Trace trace, String msg) {
            // Writes an attribute such as "YIT-REPLAY(REDIS):<YIT_REPLAY_DATA_FROM name>:Static
            // Replay Result" on the current span event.
            trace.currentSpanEventRecorder().recordAttribute(AnnotationKey.YIT_REPLAY_META, String.format("%s:%s:%s", "YIT-REPLAY(REDIS)", AnnotationKey.YIT_REPLAY_DATA_FROM.getName(), msg));
        }
    }
}
