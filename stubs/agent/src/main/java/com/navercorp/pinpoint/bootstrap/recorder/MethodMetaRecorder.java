/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): records calls of one kind (its data type) with
 * the meta of the intercepted method, and fills a replay key the same way, so that a replayed call
 * finds what its recorded twin left. A call that returns a RecordMethodMetaField (a future) keeps its
 * record there until recordByMethodMetaField gives the result.
 */
package com.navercorp.pinpoint.bootstrap.recorder;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.RecordData;
import com.navercorp.pinpoint.bootstrap.context.RecorderMeta;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayKeyBuilder;
import com.navercorp.pinpoint.bootstrap.repeater.MethodInfo;
import com.navercorp.pinpoint.bootstrap.repeater.RecordMethodMetaField;

public abstract class MethodMetaRecorder {

    public abstract MethodInfo getOrCreate(MethodDescriptor descriptor);

    protected abstract short getDataType();

    public void recordOrSaveInfo(TraceContext traceContext, MethodDescriptor descriptor, Object[] args, Object result,
                                 Throwable throwable, String returnType) {
        final Trace trace = traceContext.currentTraceObject();
        if (!YitRecorder.recording(traceContext, trace)) {
            return;
        }
        final MethodInfo methodInfo = getOrCreate(descriptor);
        if (methodInfo == null || methodInfo.isSkip()) {
            return;
        }
        final RecordData recordData = YitRecorder.recordData(trace, true);
        if (recordData == null) {
            return;
        }
        setMeta(recordData, methodInfo, args, returnType);
        if (throwable == null && result instanceof RecordMethodMetaField) {
            ((RecordMethodMetaField) result)._$PINPOINT$_setRecordMethodMeta(recordData);
            return;
        }
        recordData.setResult(result);
        recordData.setThrowable(throwable);
    }

    /** the result of a call whose record was kept on target (see recordOrSaveInfo) */
    public void recordByMethodMetaField(TraceContext traceContext, Object target, Object result, Throwable throwable,
                                        String returnType) {
        if (!(target instanceof RecordMethodMetaField)) {
            return;
        }
        final Object meta = ((RecordMethodMetaField) target)._$PINPOINT$_getRecordMethodMeta();
        if (!(meta instanceof RecordData)) {
            return;
        }
        final RecordData recordData = (RecordData) meta;
        recordData.setResult(result);
        recordData.setThrowable(throwable);
    }

    public void setMeta(ReplayKeyBuilder keyBuilder, MethodInfo methodInfo, Object[] args, String returnType) {
        keyBuilder.setDataType(getDataType());
        keyBuilder.setApi(YitRecorder.buildApi(methodInfo.getClassName(), methodInfo.getMethodName()));
        keyBuilder.setArgs(methodInfo.getArgTypes(), args);
        keyBuilder.setReturnType(returnType);
    }

    private void setMeta(RecorderMeta recorderMeta, MethodInfo methodInfo, Object[] args, String returnType) {
        recorderMeta.setDataType(getDataType());
        recorderMeta.setApi(YitRecorder.buildApi(methodInfo.getClassName(), methodInfo.getMethodName()));
        recorderMeta.setArgs(methodInfo.getArgTypes(), args);
        recorderMeta.setReturnType(returnType);
    }
}
