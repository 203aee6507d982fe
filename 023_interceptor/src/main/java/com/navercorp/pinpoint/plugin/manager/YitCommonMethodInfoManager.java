/*
 * Records calls to the configured get methods and builds their replay keys. Both record and
 * setMeta go through one shared MethodMetaRecorder, which looks up method data with
 * MethodInfoManager, tags records as the YIT_COMMON data type, and uses Object as the return type
 * name. Using the same recorder means a recorded call and a replay lookup describe the method the
 * same way.
 */
package com.navercorp.pinpoint.plugin.manager;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayKeyBuilder;
import com.navercorp.pinpoint.bootstrap.recorder.MethodMetaRecorder;
import com.navercorp.pinpoint.bootstrap.recorder.YitRecorder;
import com.navercorp.pinpoint.bootstrap.repeater.MethodInfo;
import com.navercorp.pinpoint.bootstrap.repeater.MethodInfoManager;
import com.navercorp.pinpoint.bootstrap.repeater.SkipMethodFilter;
import com.navercorp.pinpoint.common.replay.RecordDataType;

public class YitCommonMethodInfoManager {
    /**
     * Loads the classes it needs by name with Class.forName.
     */
    public static final MethodInfoManager METHOD_INFO_MANAGER = new MethodInfoManager(name -> Class.forName(name));
    public static final MethodMetaRecorder METHOD_META_RECORDER = new MethodMetaRecorder() {
        @Override
        public MethodInfo getOrCreate(MethodDescriptor descriptor) {
            // Uses the non-skip filter, so no method is filtered out when its info is built.
            return METHOD_INFO_MANAGER.getOrCreate(descriptor, SkipMethodFilter.NON_SKIP_METHOD_FILTER);
        }

        protected short getDataType() {
            // Every record made here carries this code, the one YitCommonGetTest expects as the
            // data type.
            return RecordDataType.YIT_COMMON.getCode();
        }
    };

    public static void record(TraceContext traceContext, MethodDescriptor descriptor, Object[] args, Object result, Throwable throwable) {
        final Trace trace = traceContext.currentTraceObject();
        // Returns without recording when the current trace is not recording.
        if (!YitRecorder.recording(traceContext, trace)) {
            return;
        }
        // The return type name is always Object, whatever the method really returns.
        METHOD_META_RECORDER.recordOrSaveInfo(traceContext, descriptor, args, result, throwable, Object.class.getName());
    }

    public static void setMeta(ReplayKeyBuilder keyBuilder, MethodInfo methodInfo, Object[] args) {
        // Passes the same Object return type name as record, so replay keys match recorded ones.
        METHOD_META_RECORDER.setMeta(keyBuilder, methodInfo, args, Object.class.getName());
    }
}
