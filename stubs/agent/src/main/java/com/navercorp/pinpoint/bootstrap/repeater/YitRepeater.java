/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): replay helpers. A replayed call takes its event
 * from the recorded data of its request (the ReplayCallContext bound to the span: exact key, then
 * fuzzy), else from the ReplayDatasource by key; with none found the call fails with
 * FAIL_CAN_NOT_FOUND_REPLAY_EVENT.
 */
package com.navercorp.pinpoint.bootstrap.repeater;

import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayCallContext;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayContext;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayData;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDataFrom;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDatasource;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDecoder;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayEvent;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayKeyBuilder;
import com.navercorp.pinpoint.bootstrap.interceptor.replay.ThrowThrowable;
import com.navercorp.pinpoint.bootstrap.recorder.ResultRecorder;
import com.navercorp.pinpoint.common.replay.ReplayException;
import com.navercorp.pinpoint.common.replay.ReplayResultConstants.MsgType;
import com.navercorp.pinpoint.common.replay.TaskResult;
import com.navercorp.pinpoint.common.trace.AnnotationKey;

public class YitRepeater {

    private static final Object NOT_REPLAY_RESULT = new Object() {
        @Override
        public String toString() {
            return "NOT_REPLAY_RESULT";
        }
    };

    private static final DataFromRecorder DEFAULT_DATA_FROM_RECORDER = (trace, msg) -> {
        if (trace.currentSpanEventRecorder() != null) {
            trace.currentSpanEventRecorder().recordAttribute(AnnotationKey.YIT_REPLAY_DATA_FROM, msg);
        }
    };

    /** returned by a replay interceptor to let the original method run */
    public static Object getNotReplayResult() {
        return NOT_REPLAY_RESULT;
    }

    public static boolean isNotReplayResult(Object result) {
        return result == NOT_REPLAY_RESULT;
    }

    public static boolean replaying(TraceContext traceContext) {
        final ReplayContext replayContext = traceContext.getReplayContext();
        return replayContext != null && replayContext.isReplaying();
    }

    public static ReplayEvent getReplayEvent(Trace trace, ReplayDatasource replayDatasource, ReplayKeyBuilder keyBuilder) {
        return getReplayEvent(trace, replayDatasource, keyBuilder, DEFAULT_DATA_FROM_RECORDER);
    }

    public static ReplayEvent getReplayEvent(Trace trace, ReplayDatasource replayDatasource, ReplayKeyBuilder keyBuilder,
                                             DataFromRecorder dataFromRecorder) {
        checkTrace(trace);
        final Object key = keyBuilder.buildKey();
        final ReplayCallContext replayCallContext = getReplayCallContext(trace);
        final ReplayData replayData = replayCallContext == null ? null : replayCallContext.getReplayData();
        if (replayData != null) {
            ReplayEvent replayEvent = replayData.getEventDatas(key);
            if (replayEvent != null) {
                dataFromRecorder.recordDataFrom(trace, ReplayDataFrom.REPLAY_DATA.name());
                return replayEvent;
            }
            replayEvent = replayData.searchByFuzzy(key);
            if (replayEvent != null) {
                replayCallContext.replayReport(TaskResult.newFail(MsgType.FUZZY_SEARCH_REPORT, "fuzzy search event for " + metaInfo(keyBuilder)));
                dataFromRecorder.recordDataFrom(trace, ReplayDataFrom.FUZZY_SEARCH.name());
                return replayEvent;
            }
        }
        final ReplayEvent replayEvent = replayDatasource.getEventResult(key);
        if (replayEvent != null) {
            dataFromRecorder.recordDataFrom(trace, ReplayDataFrom.DATASOURCE.name());
            return replayEvent;
        }
        final String message = "can not found replay event for " + metaInfo(keyBuilder);
        if (replayCallContext != null) {
            replayCallContext.replayReport(TaskResult.newFail(MsgType.FAIL_CAN_NOT_FOUND_REPLAY_EVENT, message));
        }
        throw new ReplayException(message, MsgType.FAIL_CAN_NOT_FOUND_REPLAY_EVENT);
    }

    public static ReplayDecoder getReplayDecoder(TraceContext traceContext) {
        return traceContext.getReplayContext().getReplayDatasource().getReplayDecoder();
    }

    public static String metaInfo(ReplayKeyBuilder keyBuilder) {
        return keyBuilder.metaJson(keyBuilder.getMeta());
    }

    public static ReplayCallContext getReplayCallContext(Trace trace) {
        return trace == null ? null : ResultRecorder.of(trace.getSpanRecorder()).getReplayCallContext();
    }

    public static void setReplayCallContext(TraceContext traceContext, ReplayCallContext replayCallContext) {
        final Trace trace = traceContext.currentRawTraceObject();
        checkTrace(trace);
        ResultRecorder.of(trace.getSpanRecorder()).setReplayCallContext(replayCallContext);
    }

    public static void checkTrace(Trace trace) {
        if (trace == null) {
            throw new ReplayException("no trace to replay in", MsgType.FAIL_COMMAND_RUN_ERROR);
        }
    }

    public static boolean classEquals(Object recorded, Object actual) {
        return recorded != null && actual != null && recorded.getClass() == actual.getClass();
    }

    /** a recorded throwable is thrown by the replayed method */
    public static void tryThrow(Object throwable) {
        if (throwable instanceof Throwable) {
            throw new ThrowThrowable((Throwable) throwable);
        }
    }

    public static void throwReplayException(String message, MsgType msgType) {
        throw new ReplayException(message, msgType);
    }

    public static ReplayException newReplayException(Throwable cause, MsgType msgType) {
        return new ReplayException(cause, msgType);
    }

    public static void throwRuntimeException(String message) {
        throw new RuntimeException(message);
    }
}
