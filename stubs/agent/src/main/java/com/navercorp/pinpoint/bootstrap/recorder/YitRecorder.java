/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): records calls for replay. A trace records when
 * "profiler.record.enable" is true, the trace is sampled, the agent is not replaying and no cache
 * read is in progress on it. What is recorded stays on the span's ResultRecorder and in RecordStore; when the trace
 * closes, H2RecordExporter writes it to the local H2 file the settings name.
 */
package com.navercorp.pinpoint.bootstrap.recorder;

import com.navercorp.pinpoint.bootstrap.config.ReplayConfig;
import com.navercorp.pinpoint.bootstrap.context.RecordData;
import com.navercorp.pinpoint.bootstrap.context.SpanRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.TraceId;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayContext;
import com.navercorp.pinpoint.common.replay.ReplayFilter;

import java.lang.reflect.Method;

public class YitRecorder {

    /** recorded in place of an argument that is left out of the record and of the replay key */
    private static final String IGNORE_ARG_VALUE = "##YIT_IGNORE_ARG##";

    public static boolean recording(TraceContext traceContext, Trace trace) {
        if (trace == null || !trace.canSampled()) {
            return false;
        }
        final ReplayConfig replayConfig = ReplayConfig.getOrCreate(traceContext.getProfilerConfig());
        if (!replayConfig.isProfilerRecordEnable()) {
            return false;
        }
        final ReplayContext replayContext = traceContext.getReplayContext();
        if (replayContext != null && replayContext.isReplaying()) {
            return false;
        }
        return !YitCommonRecorder.inYitCommonCacheScope(trace);
    }

    /**
     * The request (isEvent false) or a new span event record of the trace's span; null when the
     * trace does not record.
     */
    public static RecordData recordData(Trace trace, boolean isEvent) {
        final ReplayConfig replayConfig = ReplayConfig.current();
        if (trace == null || !trace.canSampled() || replayConfig == null || !replayConfig.isProfilerRecordEnable()
                || (replayConfig.isProfilerReplayEnable()) || YitCommonRecorder.inYitCommonCacheScope(trace)) {
            return null;
        }
        final ResultRecorder resultRecorder = ResultRecorder.of(trace.getSpanRecorder());
        final boolean first = resultRecorder.isEmpty();
        final RecordData recordData = resultRecorder.newRecordData(isEvent);
        if (first) {
            final TraceId traceId = trace.getTraceId();
            resultRecorder.setSpan(traceId.getTransactionId(), traceId.getSpanId());
            RecordStore.add(resultRecorder);
        }
        return recordData;
    }

    public static void recordCid(SpanRecorder spanRecorder, String cid) {
        if (cid == null) {
            return;
        }
        ResultRecorder.of(spanRecorder).recordCid(cid);
    }

    public static String buildApi(String className, String methodName) {
        return className + ":" + methodName;
    }

    /** asks the replay filter of the agent (all calls when none is set) */
    public static boolean isReplayByFilter(TraceContext traceContext, short dataType, Method method) {
        final ReplayFilter replayFilter = traceContext.getReplayContext().getReplayFilter();
        if (replayFilter == null) {
            return true;
        }
        return replayFilter.isReplay(dataType, method.getDeclaringClass().getName(), method.getName());
    }

    public static Object getIgnoreArgValue() {
        return IGNORE_ARG_VALUE;
    }
}
