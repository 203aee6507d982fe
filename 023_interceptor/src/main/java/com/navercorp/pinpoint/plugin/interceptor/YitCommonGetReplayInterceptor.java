/*
 * Serves replayed cache gets instead of running the call. replay(target, returnType, args) builds
 * a YitEventRepeater from a builder that holds this instance as its ReplayService, and
 * replay(YitEventRepeater) is that service side. It gets the method metadata for the descriptor,
 * builds a replay key from it and the arguments, and fetches the stored event. It then either
 * returns the replay context's null value or decodes the stored result to the method's generic
 * return type. In both cases it marks the span event with a "null" or "exist" meta attribute.
 */
package com.navercorp.pinpoint.plugin.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDatasource;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDecoder;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayEvent;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayKeyBuilder;
import com.navercorp.pinpoint.bootstrap.interceptor.replay.AllArgReplayInterceptor;
import com.navercorp.pinpoint.bootstrap.interceptor.replay.ThrowThrowable;
import com.navercorp.pinpoint.bootstrap.logging.PLogger;
import com.navercorp.pinpoint.bootstrap.logging.PLoggerFactory;
import com.navercorp.pinpoint.bootstrap.repeater.MethodInfo;
import com.navercorp.pinpoint.bootstrap.repeater.ReplayService;
import com.navercorp.pinpoint.bootstrap.repeater.YitEventRepeater;
import com.navercorp.pinpoint.bootstrap.repeater.YitRepeater;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.plugin.manager.YitCommonMethodInfoManager;

import java.lang.reflect.Type;

public class YitCommonGetReplayInterceptor implements AllArgReplayInterceptor, ReplayService {

    private static final PLogger LOGGER = PLoggerFactory.getLogger(YitCommonGetReplayInterceptor.class);

    private final MethodDescriptor descriptor;
    private final TraceContext traceContext;
    private final YitEventRepeater.Builder yitEventRepeaterBuilder;

    public YitCommonGetReplayInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
        this.descriptor = descriptor;
        this.traceContext = traceContext;
        // Built once per interceptor with a fixed label; recordMeta uses the same label as the
        // prefix of its attribute.
        yitEventRepeaterBuilder = YitEventRepeater.newBuilder(traceContext, descriptor, this,
                "YIT-REPLAY(YIT_COMMON_CACHE)");
    }

    @Override
    public Object replay(Object target, String returnType, Object[] args) {
        return yitEventRepeaterBuilder.build(target, returnType, args).replay();
    }

    @Override
    public Object replay(YitEventRepeater yitEventRepeater) {
        // Gets the metadata for this descriptor, creating it on first use.
        MethodInfo methodInfo = YitCommonMethodInfoManager.METHOD_META_RECORDER.getOrCreate(this.descriptor);
        ReplayDatasource replayDatasoucre = this.traceContext.getReplayContext().getReplayDatasource();
        ReplayKeyBuilder keyBuilder = replayDatasoucre.newKeyBuilder();
        // The replay key is made from the method metadata together with the replayed call's
        // arguments.
        YitCommonMethodInfoManager.setMeta(keyBuilder, methodInfo, yitEventRepeater.getArgs());
        ReplayEvent replayEvent = YitRepeater.getReplayEvent(yitEventRepeater.getTrace(), replayDatasoucre, keyBuilder);
        Object resultObj = replayEvent.getApiResult();
        // A missing stored result is tagged "null" and answered with the replay context's
        // nullReturn() rather than a plain Java null.
        if (resultObj == null) {
            recordMeta(yitEventRepeater.getRecorder(), "null");
            return this.traceContext.getReplayContext().nullReturn();
        }
        // A stored result is tagged "exist" and then decoded to the generic return type recorded
        // in the method metadata.
        return castBody(yitEventRepeater.getRecorder(), replayDatasoucre.getReplayDecoder(), resultObj,
                methodInfo.getGenericReturnType());
    }

    /**
     * Writes an attribute such as "YIT-REPLAY(YIT_COMMON_CACHE):exist".
     */
    public void recordMeta(SpanEventRecorder recorder, Object message) {
        recorder.recordAttribute(AnnotationKey.YIT_REPLAY_META, String.format("%s:%s", "YIT-REPLAY(YIT_COMMON_CACHE)",
                message));
    }

    /**
     * Tags the span before decoding, so "exist" is recorded even if convertBodyValue throws
     * ThrowThrowable.
     */
    public Object castBody(SpanEventRecorder recorder, ReplayDecoder replayDecoder, Object resultObj,
            Type genericReturnType) throws ThrowThrowable {
        recordMeta(recorder, "exist");
        return replayDecoder.convertBodyValue(resultObj, genericReturnType);
    }

}
