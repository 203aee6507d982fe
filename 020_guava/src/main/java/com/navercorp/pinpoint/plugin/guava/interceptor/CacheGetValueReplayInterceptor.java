/*
 * Supplies recorded cache results during replay instead of letting the real lookup run.
 * replay(target, returnType, args) builds a YitEventRepeater with this object as its
 * ReplayService, and replay(YitEventRepeater) is that service's entry point. It builds a lookup
 * key from the method metadata and the call's arguments, then fetches the recorded event from the
 * replay datasource. It returns either the context's null return or the stored body decoded to the
 * method's return type by castBody. Each outcome is tagged with a replay-meta annotation.
 */
package com.navercorp.pinpoint.plugin.guava.interceptor;

import com.google.common.collect.ImmutableMap;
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
import com.navercorp.pinpoint.bootstrap.recorder.SkipResult;
import com.navercorp.pinpoint.bootstrap.repeater.MethodInfo;
import com.navercorp.pinpoint.bootstrap.repeater.ReplayService;
import com.navercorp.pinpoint.bootstrap.repeater.YitEventRepeater;
import com.navercorp.pinpoint.bootstrap.repeater.YitRepeater;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.plugin.guava.GuavaConstants;
import com.navercorp.pinpoint.plugin.guava.manager.GuavaMethodInfoManager;

import java.lang.reflect.Type;
import java.util.Map;

public class CacheGetValueReplayInterceptor implements AllArgReplayInterceptor, ReplayService {

    private static final PLogger LOGGER = PLoggerFactory.getLogger(CacheGetValueReplayInterceptor.class);
    private final MethodDescriptor descriptor;
    private final TraceContext traceContext;
    private final YitEventRepeater.Builder yitEventRepeaterBuilder;

    public CacheGetValueReplayInterceptor(TraceContext traceContext, MethodDescriptor methodDescriptor) {
        this.descriptor = methodDescriptor;
        this.traceContext = traceContext;
        // One builder per interceptor, fixed to this method descriptor and the replay label; build
        // is called per invocation with that call's target and arguments.
        this.yitEventRepeaterBuilder = YitEventRepeater.newBuilder(traceContext,descriptor,this, GuavaConstants.YIT_REPLAY_GUAVA_CACHE_NAME);
    }

    @Override
    public Object replay(Object target, String returnType, Object[] args) {
        return yitEventRepeaterBuilder.build(target,returnType,args).replay();
    }

    @Override
    public Object replay(YitEventRepeater yitEventRepeater) {

        // Metadata keyed by the descriptor and created on first use; it supplies both the key
        // fields and the return types used by castBody.
        MethodInfo methodInfo = GuavaMethodInfoManager.METHOD_META_RECORDER.getOrCreate(descriptor);

        final SpanEventRecorder recorder = yitEventRepeater.getRecorder();
        ReplayDatasource replayDatasoucre = traceContext.getReplayContext().getReplayDatasource();
        ReplayKeyBuilder keyBuilder = replayDatasoucre.newKeyBuilder();
        // The key combines method metadata with this call's arguments, so a different argument
        // produces a different lookup.
        GuavaMethodInfoManager.setMeta(keyBuilder,methodInfo,yitEventRepeater.getArgs());
        ReplayEvent replayEvent = YitRepeater.getReplayEvent(yitEventRepeater.getTrace(),replayDatasoucre,keyBuilder);

        Object resultObj = replayEvent.getApiResult();
        // A recorded null result is replayed as the context's null return and tagged null in the
        // metadata.
        if(resultObj == null){
            recordMeta(recorder,GuavaConstants.CACHE_NUll_VALUE);
            return traceContext.getReplayContext().nullReturn();
        }else {
            return castBody(recorder,replayDatasoucre.getReplayDecoder(),resultObj,methodInfo.getGenericReturnType(),methodInfo.getReturnType());
        }

    }

    public void recordMeta(SpanEventRecorder recorder,Object message){
        // Tags the span with label:message, e.g. YIT-REPLAY(GUAVA_CACHE):exist, or
        // YIT-REPLAY(GUAVA_CACHE):2 for a two-entry map.
        recorder.recordAttribute(AnnotationKey.YIT_REPLAY_META,String.format("%s:%s",GuavaConstants.YIT_REPLAY_GUAVA_CACHE_NAME,message));
    }


    public Object castBody(SpanEventRecorder recorder,ReplayDecoder replayDecoder,Object resultObj,Type genericReturnType,Class returnType) throws ThrowThrowable {
        // Non-map return types, as from get and getIfPresent, are decoded with the generic return
        // type so that parameterized values come back typed.
        if(!ImmutableMap.class.isAssignableFrom(returnType)){
            Object result = replayDecoder.convertBodyValue(resultObj,genericReturnType);
            // A SkipResult from the decoder means the body was not replayed; its message is
            // recorded and null is returned to the caller.
            if(result instanceof SkipResult){
                recordMeta(recorder,String.format("skip replay message : %s",((SkipResult) result).getMessage()));
                return null;
            }
            recordMeta(recorder,GuavaConstants.CACHE_EXIST_VALUE);
            return result;
        }else {
            // For an ImmutableMap return the body is decoded without a target type and then copied
            // into an ImmutableMap to match the declared return; a decoded map of 2 entries
            // records 2.
            Object result = replayDecoder.convertBodyValue(resultObj,null);
            if(result instanceof Map){
                ImmutableMap resultMap = ImmutableMap.copyOf((Map) result);
                if(resultMap.isEmpty()){
                    recordMeta(recorder,GuavaConstants.CACHE_EMPTY_VALUE);
                }else {
                    recordMeta(recorder,resultMap.size());
                }
                return resultMap;
            }else {
                // Any other decoded value cannot satisfy the ImmutableMap return, so replay fails
                // with an unchecked exception.
                throw new RuntimeException("replay data must instanceof Map");
            }
        }

    }
}
