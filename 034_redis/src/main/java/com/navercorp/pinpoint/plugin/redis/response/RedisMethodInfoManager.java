/*
 * Records Redis client calls and builds replay keys through one shared MethodMetaRecorder. The
 * recorder tags everything it records with the REDIS data type. It builds each method's info
 * through a shared MethodInfoManager, handing it ReplaySkipMethod as the filter. The static
 * helpers below only forward to that recorder.
 */
package com.navercorp.pinpoint.plugin.redis.response;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayKeyBuilder;
import com.navercorp.pinpoint.bootstrap.recorder.MethodMetaRecorder;
import com.navercorp.pinpoint.bootstrap.repeater.MethodInfo;
import com.navercorp.pinpoint.bootstrap.repeater.MethodInfoManager;
import com.navercorp.pinpoint.common.replay.RecordDataType;

public class RedisMethodInfoManager {
    /**
     * The loader lambda resolves class names with Class.forName, so lookups use the class loader
     * that defined this class.
     */
    public static final MethodInfoManager METHOD_INFO_MANAGER = new MethodInfoManager(className -> Class.forName(className));

    public static final MethodMetaRecorder METHOD_META_RECORDER = new MethodMetaRecorder() {
        @Override
        public MethodInfo getOrCreate(MethodDescriptor methodDescriptor) {
            // Each MethodInfo is built with the Redis skip filter, so names such as auth or ping
            // resolve against ReplaySkipMethod.
            return METHOD_INFO_MANAGER.getOrCreate(methodDescriptor, ReplaySkipMethod.SKIP_METHOD);
        }

        @Override
        protected short getDataType() {
            return RecordDataType.REDIS.getCode();
        }
    };

    /**
     * Each helper passes Object's class name as the recorder's final argument, the same value in
     * all three.
     */
    public static void recordByMethodMetaField(TraceContext traceContext, Object target, Object result, Throwable throwable) {
        METHOD_META_RECORDER.recordByMethodMetaField(traceContext, target, result, throwable, Object.class.getName());
    }

    public static void recordOrSaveInfo(TraceContext traceContext, MethodDescriptor methodDescriptor, Object[] args, Object result, Throwable throwable) {
        METHOD_META_RECORDER.recordOrSaveInfo(traceContext, methodDescriptor, args, result, throwable, Object.class.getName());
    }

    public static void setMeta(ReplayKeyBuilder replayKeyBuilder, MethodInfo methodInfo, Object[] arguments) {
        METHOD_META_RECORDER.setMeta(replayKeyBuilder, methodInfo, arguments, Object.class.getName());
    }

}
