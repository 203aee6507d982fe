/*
 * Records Guava cache method calls for replay through one shared MethodMetaRecorder whose data
 * type is the Guava cache code. It also builds replay key metadata for the same calls. record
 * first checks that the current trace is recording, then drops a trailing Callable from the
 * arguments and turns the result into a recordable value before passing both to the recorder.
 * setMeta uses the same argument trimming. The MethodInfoManager resolves class names with
 * Class.forName.
 */
package com.navercorp.pinpoint.plugin.guava.manager;

import com.google.common.collect.ImmutableMap;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayKeyBuilder;
import com.navercorp.pinpoint.bootstrap.recorder.MethodMetaRecorder;
import com.navercorp.pinpoint.bootstrap.recorder.RecordFilter;
import com.navercorp.pinpoint.bootstrap.recorder.SkipResult;
import com.navercorp.pinpoint.bootstrap.recorder.YitRecorder;
import com.navercorp.pinpoint.bootstrap.repeater.MethodInfo;
import com.navercorp.pinpoint.bootstrap.repeater.MethodInfoManager;
import com.navercorp.pinpoint.bootstrap.repeater.SkipMethodFilter;
import com.navercorp.pinpoint.common.replay.RecordDataType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;

public class GuavaMethodInfoManager {
    public static final MethodInfoManager METHOD_INFO_MANAGER = new MethodInfoManager(name -> Class.forName(name));
    public static final MethodMetaRecorder METHOD_META_RECORDER = new MethodMetaRecorder() {
        @Override
        public MethodInfo getOrCreate(MethodDescriptor descriptor) {
            // Every descriptor is looked up with NON_SKIP_METHOD_FILTER; no skip filter is applied
            // here.
            return METHOD_INFO_MANAGER.getOrCreate(descriptor, SkipMethodFilter.NON_SKIP_METHOD_FILTER);
        }

        protected short getDataType() {
            return RecordDataType.GUAVA_CACHE.getCode();
        }
    };

    public static void record(TraceContext traceContext, RecordFilter recordFilter, MethodDescriptor descriptor, Object[] args, Object result, Throwable throwable) {
        final Trace trace = traceContext.currentTraceObject();
        // Nothing is recorded unless the current trace is recording.
        if (!YitRecorder.recording(traceContext, trace)) {
            return;
        }

        Object[] recordArgs = getRecordArgs(args);
        Object recordResult = null;
        // A null result is recorded as null and never reaches buildResult.
        if (result != null) {
            recordResult = buildResult(recordFilter, result);
        }
        METHOD_META_RECORDER.recordOrSaveInfo(traceContext, descriptor, recordArgs, recordResult, throwable, Object.class.getName());
    }

    private static Object buildResult(RecordFilter recordFilter, Object result) {
        if (result instanceof ImmutableMap) {
            // An ImmutableMap result is recorded as a HashMap copy holding the same entries.
            return new HashMap(((ImmutableMap) result));
        } else {
            // Numbers are kept whatever the filter says. A value the filter rejects becomes a
            // SkipResult naming its class, e.g. "filter record guava result
            // Class(java.lang.String)".
            if (result instanceof Number || recordFilter.isRecord(result)) {
                return result;
            } else {
                return new SkipResult(String.format("filter record guava result Class(%s)",result == null?"null":result.getClass().getName()));
            }
        }
    }

    public static void setMeta(ReplayKeyBuilder keyBuilder, MethodInfo methodInfo, Object[] args) {
        Object[] recordArgs = getRecordArgs(args);
        METHOD_META_RECORDER.setMeta(keyBuilder, methodInfo, recordArgs, Object.class.getName());
    }

    /**
     * 去掉参数末尾的 Callable 对象，不参与录制
     */
    public static Object[] getRecordArgs(Object[] args) {
        Object[] recordArgs = args;
        if (args != null) {
            if (args.length > 0) {
                // Only the last element is checked, so [key, loader] with a Callable loader
                // becomes [key]. A Callable elsewhere, a null last element, an empty array or null
                // args are returned as the same reference.
                if (args[args.length - 1] != null && args[args.length - 1] instanceof Callable) {
                    recordArgs = Arrays.copyOf(args, args.length - 1);
                }
            }
        }
        return recordArgs;
    }
}
