/*
 * Keeps the memcached/arcus method metadata that recording and replay share: a skip filter, a
 * MethodInfoManager that caches MethodInfo per descriptor, and a MethodMetaRecorder bound to the
 * MEMCACHED data type. The recording methods and setMeta both pass arguments through
 * getRecordArgs, so a recording and its replay lookup see the same filtered arguments; only a
 * String key, String array or String collection in first place is kept.
 */
package com.navercorp.pinpoint.plugin.arcus.record;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayKeyBuilder;
import com.navercorp.pinpoint.bootstrap.recorder.MethodMetaRecorder;
import com.navercorp.pinpoint.bootstrap.recorder.YitRecorder;
import com.navercorp.pinpoint.bootstrap.repeater.MethodInfo;
import com.navercorp.pinpoint.bootstrap.repeater.MethodInfoManager;
import com.navercorp.pinpoint.bootstrap.repeater.SkipMethodFilter;
import com.navercorp.pinpoint.common.replay.RecordDataType;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.concurrent.Future;

/**
 * for memcached/arcus client invoke info
 */
public class MemcachedMethodInfoManager {

    /**
     * Returns true (skip) only for Future subtypes that ReplayFutureUtils cannot build; supported
     * futures and every non-Future return type are kept.
     */
    public static final SkipMethodFilter SKIP_METHOD_FILTER = method -> {
        final Class returnType = method.getReturnType();
        if (ReplayFutureUtils.isSupport(returnType)) {
            return false;
        }

        if (Future.class.isAssignableFrom(returnType)) {
            return true;
        }

        return false;
    };


    /**
     * Resolves class names with Class.forName.
     */
    public static final MethodInfoManager METHOD_INFO_MANAGER = new MethodInfoManager(className -> Class.forName(className));

    /**
     * Every MethodInfo lookup in this class goes through here, so the skip filter is always
     * applied and data is labelled MEMCACHED.
     */
    public static final MethodMetaRecorder METHOD_META_RECORDER = new MethodMetaRecorder() {
        @Override
        public MethodInfo getOrCreate(MethodDescriptor descriptor) {
            return METHOD_INFO_MANAGER.getOrCreate(descriptor, SKIP_METHOD_FILTER);
        }

        @Override
        protected short getDataType() {
            return RecordDataType.MEMCACHED.getCode();
        }
    };

    public static void recordOrSaveInfo(TraceContext traceContext, MethodDescriptor descriptor, Object[] args, Object result, Throwable throwable) {
        final MethodInfo methodInfo = METHOD_META_RECORDER.getOrCreate(descriptor);
        args = getRecordArgs(methodInfo, args);
        // Object's class name is passed as the last argument in all three delegating methods here.
        METHOD_META_RECORDER.recordOrSaveInfo(traceContext, descriptor, args, result, throwable, Object.class.getName());
    }


    public static void recordByMethodMetaField(TraceContext traceContext, Object target, Object result, Throwable throwable) {
        METHOD_META_RECORDER.recordByMethodMetaField(traceContext, target, result, throwable, Object.class.getName());
    }

    /**
     * Applies the same argument filter used when recording, so the replay key lines up with the
     * stored key.
     */
    public static void setMeta(ReplayKeyBuilder keyBuilder, MethodInfo methodInfo, Object[] args) {
        args = getRecordArgs(methodInfo, args);
        METHOD_META_RECORDER.setMeta(keyBuilder, methodInfo, args, Object.class.getName());
    }


    public static Object[] getRecordArgs(final MethodInfo methodInfo, final Object[] args) {
        // 无参数或单字符串
        if (args == null || args.length == 0 || (args.length == 1 && args[0] instanceof String) ) {
            // No arguments, or a single String such as a plain get(key), are kept unchanged
            // without copying.
            return args;
        }

        // A new array is built, so the caller's arguments are never modified.
        final Object[] recordArgs = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            // Only position 0 can survive: for set("k", 60, value) the result is "k" followed by
            // two ignore markers.
            if (i == 0 && isRecordFirstArg(args[0], methodInfo)) {
                recordArgs[i] = args[0];
            } else {
                // other args, and a first arg that is not a String, String array or String Collection, get the ignore marker
                recordArgs[i] = YitRecorder.getIgnoreArgValue();
            }
        }
        return recordArgs;
    }

    /**
     * Decides whether the first argument counts as a key: a String, a String array, or a
     * Collection whose declared parameter type is a collection of String.
     */
    public static boolean isRecordFirstArg(Object firstArg, MethodInfo methodInfo) {
        if (firstArg instanceof String) {
            return true;
        }
        if (String[].class.isAssignableFrom(firstArg.getClass())) {
            return true;
        }

        // Any other object that is not a Collection, such as an Integer, is not recorded.
        if (!(firstArg instanceof Collection)) {
            return false;
        }

        // A runtime Collection carries no element type, so the method's generic parameter types
        // are checked instead.
        final Type[] types = methodInfo.getGenericArgTypes();
        if (types == null || types.length == 0 ) {
            return false;
        }

        final Type type = types[0];
        if (!(type instanceof ParameterizedType)) {
            return false;
        }

        final ParameterizedType parameterizedType = (ParameterizedType) type;
        final Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
        // For a parameter declared as Collection<String> the first type argument is String.class
        // and the collection is kept; Collection<?> or Collection<T> give a non-Class argument and
        // it is dropped.
        if (actualTypeArguments != null && actualTypeArguments.length > 0
                && (actualTypeArguments[0] instanceof Class)
                && String.class.isAssignableFrom((Class) actualTypeArguments[0])
        ) {
            return true;
        }
        return false;
    }
}
