/*
 * Answers memcached/arcus client calls from recorded data during a replay instead of reaching the
 * cache server. The entry point, replay(target, rpcName, args), looks up cached method metadata,
 * gives up on methods the skip filter marks, and otherwise builds a YitEventRepeater that was
 * handed this instance as its ReplayService. The second replay method then builds a lookup key
 * from the filtered arguments, fetches the recorded ReplayEvent and passes it to castTo. castTo
 * decodes the recorded value into the method's declared return type, wrapping it in a completed
 * replay Future when the method returns one.
 */
package com.navercorp.pinpoint.plugin.arcus.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayCallContext;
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
import com.navercorp.pinpoint.common.buffer.ThreadLocalStringBuilder;
import com.navercorp.pinpoint.common.replay.ReplayException;
import com.navercorp.pinpoint.common.replay.ReplayResultConstants;
import com.navercorp.pinpoint.common.replay.TaskResult;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.plugin.arcus.record.MemcachedMethodInfoManager;
import com.navercorp.pinpoint.plugin.arcus.record.ReplayFutureUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.Future;

/**
 * For memcached/arcus replay invoke.
 */
public class ApiReplayInterceptor implements AllArgReplayInterceptor, ReplayService {
    public static final PLogger LOGGER = PLoggerFactory.getLogger(ApiReplayInterceptor.class);
    /**
     * One stateless recorder is shared by every call on this interceptor; it tags the current span
     * event with where the replayed data came from.
     */
    private final DataFromRecorder DATA_FROM_RECORDER = new MemcachedDataFromRecorder();

    private final MethodDescriptor descriptor;
    private final TraceContext traceContext;
    /**
     * Built once per intercepted method, so each call only has to supply target, rpcName and args.
     */
    private final YitEventRepeater.Builder yitEventRepeaterBuilder;

    public ApiReplayInterceptor(TraceContext traceContext, MethodDescriptor methodDescriptor) {
        this.descriptor = methodDescriptor;
        this.traceContext = traceContext;
        this.yitEventRepeaterBuilder = YitEventRepeater.newBuilder(traceContext, methodDescriptor, this, "YIT-REPLAY(MEMCACHED)");
    }

    /**
     * Method metadata is resolved on each call through the shared cache in
     * MemcachedMethodInfoManager, keyed by this interceptor's descriptor.
     */
    @Override
    public Object replay(Object target, String rpcName, Object[] args) {
        MethodInfo methodInfo = MemcachedMethodInfoManager.METHOD_META_RECORDER.getOrCreate(descriptor);
        // A null or skipped MethodInfo, for example a method returning a Future type that
        // ReplayFutureUtils cannot fake, yields the not-replay marker instead of a recorded value.
        if (methodInfo == null || methodInfo.isSkip()) {
            return YitRepeater.getNotReplayResult();
        }
        return yitEventRepeaterBuilder.build(target, rpcName, args).replay();
    }

    /**
     * Reached through the ReplayService handed to the builder; it has no skip check of its own, so
     * that check is left to the entry point above.
     */
    @Override
    public Object replay(YitEventRepeater yitEventRepeater) {
        MethodInfo methodInfo = MemcachedMethodInfoManager.METHOD_META_RECORDER.getOrCreate(descriptor);
        ReplayDatasource replayDatasoucre = traceContext.getReplayContext().getReplayDatasource();
        ReplayKeyBuilder keyBuilder = replayDatasoucre.newKeyBuilder();
        // Only the arguments that MemcachedMethodInfoManager.getRecordArgs keeps become part of
        // the key; the others are replaced by the ignore marker, so they do not affect which
        // recording is matched.
        MemcachedMethodInfoManager.setMeta(keyBuilder, methodInfo, yitEventRepeater.getArgs());

        final ReplayEvent replayEvent =
                YitRepeater.getReplayEvent(yitEventRepeater.getTrace(), replayDatasoucre, keyBuilder, DATA_FROM_RECORDER);
        // The replay call context is passed along so that cast failures can be reported against
        // this call.
        return castTo(replayEvent, methodInfo, yitEventRepeater.getReplayCallContext());
    }

    /**
     * Chooses a decoding path from the declared return type: a plain value is decoded directly, a
     * Future has its single type argument decoded and is wrapped in a completed replay Future.
     */
    @Override
    public Object castTo(ReplayEvent replayEvent, MethodInfo methodInfo, ReplayCallContext replayCallContext) throws ThrowThrowable {
        final Type genericReturnType = methodInfo.getGenericReturnType();
        final Class returnType = methodInfo.getReturnType();
        final ReplayDecoder replayDecoder = YitRepeater.getReplayDecoder(traceContext);
        final Object resultObj = replayEvent.getApiResult();
        // Non-Future branch: the recorded value becomes the method's return value itself.
        if (!Future.class.isAssignableFrom(returnType)) {
            // 非future
            if (resultObj == null) {
                // A missing recording maps to the replay context's null value rather than to a
                // decoding attempt.
                return traceContext.getReplayContext().nullReturn();
            }

            // A declared return type of Object carries no target type, so the decoder is given
            // null and chooses the shape itself.
            if (Object.class.getName().equals(returnType.getName())) {
                return replayDecoder.convertBodyValue(resultObj, null);
            }
            return replayDecoder.convertBodyValue(resultObj, genericReturnType);
        }

        // future
        if (!ReplayFutureUtils.isSupport(returnType)) {
            // 不支持的future
            final String errorMsg = ThreadLocalStringBuilder.defaultToString("can not support replay the Future :", returnType.getName());
            // A Future type that isSupport rejects is reported to the call context first, then
            // passed to YitRepeater.throwReplayException with the memcached cast-failure type.
            replayCallContext.replayReport(newCastFailResult(errorMsg, null));
            YitRepeater.throwReplayException(errorMsg, ReplayResultConstants.MsgType.FAIL_MEMCACHED_CAST_TO_RESULT_ERROR);
        }

        if (resultObj == null) {
            // An empty recording still yields a completed Future of the declared class, whose get
            // returns null.
            return ReplayFutureUtils.createFuture(returnType, null, null);
        }

        // The element type is needed to decode the value; a raw Future return type gives none, so
        // it is reported as a cast failure.
        if (!(genericReturnType instanceof ParameterizedType)) {
            final String errorMsg = "the Response genericReturnType is not instanceof ParameterizedType";
            replayCallContext.replayReport(newCastFailResult(errorMsg, null));
            YitRepeater.throwReplayException(errorMsg, ReplayResultConstants.MsgType.FAIL_MEMCACHED_CAST_TO_RESULT_ERROR);
        }

        final ParameterizedType parameterizedType = (ParameterizedType) genericReturnType;
        // For OperationFuture<Boolean> the first type argument is Boolean, so the recorded value
        // is decoded as a Boolean.
        final Type type = parameterizedType.getActualTypeArguments()[0];
        String castToFailMsg = "cast to result error ";
        try {
            Object result = replayDecoder.convertBodyValue(resultObj, type);
            return ReplayFutureUtils.createFuture(returnType, result, null);
        } catch (Exception e) {
            // Typed decoding failed, so the failure is logged and decoding is retried with no
            // target type.
            LOGGER.error(castToFailMsg, e);
            try {
                Object result = replayDecoder.convertBodyValue(resultObj, null);
                return ReplayFutureUtils.createFuture(returnType, result, null);
            } catch (Exception e1) {
                // Both attempts failed: the cause is wrapped as a ReplayException, which
                // createFuture's signature requires to be a RuntimeException.
                final ReplayException replayException =
                        YitRepeater.newReplayException(e1, ReplayResultConstants.MsgType.FAIL_MEMCACHED_CAST_TO_RESULT_ERROR);
                replayCallContext.replayReport(newCastFailResult(castToFailMsg, replayException));
                // The caller still gets a Future of the declared class, but its get throws the
                // wrapped exception instead of returning a value.
                return ReplayFutureUtils.createFuture(returnType, null, replayException);
            }
        }
    }

    /**
     * Every cast failure in this class is reported with the same memcached cast-to-result type;
     * only the message and cause differ.
     */
    private TaskResult newCastFailResult(String msg, Throwable throwable) {
        return TaskResult.newFail(ReplayResultConstants.MsgType.FAIL_MEMCACHED_CAST_TO_RESULT_ERROR, msg, throwable);
    }

    static class MemcachedDataFromRecorder implements DataFromRecorder {

        @Override
        public void recordDataFrom(Trace trace, String msg) {
            // With msg "db", for example, the attribute reads "YIT-REPLAY(MEMCACHED):" followed by
            // the data-from key name, ":" and "db".
            trace.currentSpanEventRecorder()
                    .recordAttribute(AnnotationKey.YIT_REPLAY_META,
                            String.format("%s:%s:%s", "YIT-REPLAY(MEMCACHED)", AnnotationKey.YIT_REPLAY_DATA_FROM.getName(), msg));
        }
    }
}
