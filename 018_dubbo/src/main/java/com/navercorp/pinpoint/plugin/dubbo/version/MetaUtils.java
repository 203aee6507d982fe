package com.navercorp.pinpoint.plugin.dubbo.version;

import com.navercorp.pinpoint.bootstrap.context.RecordData;
import com.navercorp.pinpoint.bootstrap.context.RecorderMeta;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayKeyBuilder;
import com.navercorp.pinpoint.bootstrap.recorder.YitRecorder;
import com.navercorp.pinpoint.plugin.dubbo.model.RecordMeta;
import com.navercorp.pinpoint.plugin.dubbo.model.RecordResult;

import java.lang.reflect.Method;

/**
 * Fills a record, or a replay key, with what identifies a Dubbo call: the api "interface:method",
 * the argument types and values, the RecordResult return type and the data type. A record and the
 * key of its replay are filled alike, so they match.
 */
public final class MetaUtils {

    private MetaUtils() {
    }

    private static String api(Class<?> serviceInterface, String methodName) {
        return YitRecorder.buildApi(serviceInterface == null ? null : serviceInterface.getName(), methodName);
    }

    public static void fillMeta(RecordData recordData, DubboClassService dubboClassService, Object target,
                                RpcInvocationProxy invocation, short dataType) {
        fill(recordData, api(dubboClassService.getInterface(target), invocation.getMethodName()),
                invocation.getParameterTypes(), invocation.getArguments(), dataType);
    }

    /** from the meta kept on the future of an asynchronous call */
    public static void fillMeta(RecordData recordData, RecordMeta recordMeta, short dataType) {
        fill(recordData, recordMeta.getApi(), recordMeta.getParameterTypes(), recordMeta.getArguments(), dataType);
        if (recordMeta.getNextSpanId() != null) {
            recordData.setNextSpanId(recordMeta.getNextSpanId());
        }
    }

    /** the meta of a request, with the next span id and cid its attachments carry */
    public static RecordMeta createRecordMeta(RpcInvocationProxy invocation, short dataType) {
        String nextSpanId = invocation.getAttachment("_DUBBO_SPAN_ID");
        return new RecordMeta(api(invocation.getInterface(), invocation.getMethodName()), invocation.getParameterTypes(),
                invocation.getArguments(), dataType, nextSpanId == null ? null : Long.valueOf(nextSpanId),
                invocation.getAttachment("_cid"));
    }

    public static void fillMeta(ReplayKeyBuilder keyBuilder, DubboClassService dubboClassService, Object target,
                                RpcInvocationProxy invocation, short dataType) {
        fill(keyBuilder, api(dubboClassService.getInterface(target), invocation.getMethodName()),
                invocation.getParameterTypes(), invocation.getArguments(), dataType);
    }

    public static void fillMeta(ReplayKeyBuilder keyBuilder, Method method, Object[] args, short dataType) {
        fill(keyBuilder, api(method.getDeclaringClass(), method.getName()), method.getParameterTypes(), args, dataType);
    }

    private static void fill(RecorderMeta meta, String api, Class<?>[] argTypes, Object[] args, short dataType) {
        meta.setApi(api);
        meta.setArgs(argTypes, args);
        meta.setReturnType(RecordResult.class.getName());
        meta.setDataType(dataType);
    }
}
