/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): sends each finished recorded span on, to the
 * project's writer of the local replay store (007's H2FileExporterService, found by name). It writes when the record
 * run names the H2 folder ("yittrace.replay.local.datasource.h2.dir") and database
 * ("pinpoint.replay.init.datasource=toLocal,h2:<db>"), the same settings a replay run reads <dir>/<db>.mv.db with.
 * Each recorded call becomes one row as 007 reads it: 006's PerpetualNode around 047's RecordEvent (meta with the
 * argument types and return type, result and throwable with their types; a null result is stored as none). The file is
 * closed at exit.
 */
package com.navercorp.pinpoint.bootstrap.recorder;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.config.ReplayConfig;
import com.navercorp.pinpoint.bootstrap.context.RecordData;
import com.navercorp.pinpoint.bootstrap.context.SpanRecorder;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.replay.DatasourceInfo;
import com.navercorp.pinpoint.bootstrap.context.replay.LocalDatasourceUtils;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayKeyBuilder;
import com.navercorp.pinpoint.common.replay.RecordDataType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.navercorp.pinpoint.bootstrap.context.replay.DefaultReplayContext.loadClass;

public class H2RecordExporter {

    private static final String DATASOURCE = "com.dorsavex.trace.yittrace.replay.datasource.";
    private static final String YITTRACE = "com.navercorp.pinpoint.yittrace.";

    private static Object exporter;

    /** writes the span's recorded calls when the settings name an H2 file; called when a sampled trace closes */
    public static void spanFinished(TraceContext traceContext, SpanRecorder spanRecorder) {
        final ProfilerConfig config = traceContext.getProfilerConfig();
        if (!ReplayConfig.getOrCreate(config).isProfilerRecordEnable()) {
            return;
        }
        final String dir = config.readString("yittrace.replay.local.datasource.h2.dir", null);
        final String init = config.readString("pinpoint.replay.init.datasource", null);
        final String info = init == null || !init.startsWith("toLocal,") ? null : init.substring("toLocal,".length());
        if (dir == null || !LocalDatasourceUtils.isH2Info(info)) {
            return;
        }
        final ResultRecorder resultRecorder = ResultRecorder.of(spanRecorder);
        if (resultRecorder.isEmpty()) {
            return;
        }
        final List<RecordData> records = new ArrayList<>();
        if (resultRecorder.getRequestData() != null) {
            records.add(resultRecorder.getRequestData());
        }
        records.addAll(resultRecorder.getEventDatas());
        final String dbName = LocalDatasourceUtils.getH2DbName(DatasourceInfo.local(info));
        try {
            synchronized (H2RecordExporter.class) {
                final Object writer = exporter(dir, dbName);
                for (RecordData record : records) {
                    call(writer, "insert", row(resultRecorder, traceContext.getApplicationName(), record));
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            System.err.println("[record] can not write span " + resultRecorder.getTransactionId() + " to " + dir + "/"
                    + dbName + ": " + (e.getCause() != null ? e.getCause() : e));
        }
    }

    /** the writer of the first file named; the settings are read once per run */
    private static Object exporter(String dir, String dbName) throws ReflectiveOperationException {
        if (exporter == null) {
            final Object path = call(loadClass(DATASOURCE + "h2.config.H2Path"), "build", dir);
            exporter = call(make(DATASOURCE + "h2.service.H2FileExporterService", path), "createH2Exporter", dbName);
            Runtime.getRuntime().addShutdownHook(new Thread(H2RecordExporter::close, "h2-record-exporter"));
        }
        return exporter;
    }

    private static synchronized void close() {
        try {
            call(exporter, "close");
        } catch (ReflectiveOperationException | RuntimeException e) {
            System.err.println("[record] can not close the H2 file: " + e);
        }
    }

    /** one row: an H2EventDataWriter over the PerpetualNode of the recorded call, as 007's reader reads it */
    private static Object row(ResultRecorder span, String appName, RecordData record) throws ReflectiveOperationException {
        final ReplayKeyBuilder keyBuilder = (ReplayKeyBuilder) make(DATASOURCE + "DefaultReplayKeyBuilder");
        keyBuilder.setDataType(record.getDataType());
        keyBuilder.setApi(record.getApi());
        keyBuilder.setArgs(record.getArgTypes(), record.getArgs());
        keyBuilder.setReturnType(record.getReturnType());
        final Object meta = keyBuilder.buildKey();

        final Class<?> baseData = loadClass(YITTRACE + "record.result.BaseData");
        final Object event = make(YITTRACE + "record.result.RecordEvent");
        call(event, "setId", record.getId());
        call(event, "setMeta", meta);
        if (record.getResult() != null) {
            call(event, "setResult", call(baseData, "create", record.getResultType(), record.getResult()));
        }
        if (record.getThrowable() != null) {
            call(event, "setThrowable", call(baseData, "create", record.getThrowable().getClass(), record.getThrowable()));
        }

        final Object jackson = call(loadClass(YITTRACE + "codec.CodecType"), "valueOf", "JACKSON");
        final Object traceMeta = make(YITTRACE + "record.result.RecordTraceMeta");
        call(traceMeta, "setTransactionId", span.getTransactionId());
        call(traceMeta, "setSpanId", span.getSpanId());
        call(traceMeta, "setApplicationName", appName);
        call(traceMeta, "setCodecType", call(jackson, "getCode"));

        final Class<?> mappers = loadClass(YITTRACE + "codec.jackson.JacksonUtils");
        final Object metaMap = call(call(mappers, "getMetaMapper"), "convertValue", meta, Map.class);
        final byte[] body = (byte[]) call(call(mappers, "getBodyMapper"), "writeValueAsBytes", call(event, "getBody"));
        final Object bodyMap = call(call(mappers, "getObjectMapper"), "readValue", body, Map.class);
        final Object value = make(DATASOURCE + "modle.PerpetualData$Value");
        call(value, "setTraceMeta", traceMeta);
        call(value, "setEventView", make(YITTRACE + "view.RecordEventView", call(event, "getInfo"), metaMap, bodyMap));
        final ByteArrayOutputStream valueBytes = new ByteArrayOutputStream();
        call(loadClass(DATASOURCE + "codec.PerpetualDataValueCodec"), "serialize", value, valueBytes);

        final Object data = make(DATASOURCE + "modle.PerpetualData");
        call(data, "setSpanId", span.getSpanId());
        call(data, "setEventId", record.getId());
        call(data, "setPerpetualDataType", call(loadClass(DATASOURCE + "modle.PerpetualDataType"), "valueOf",
                record.isEvent() ? "EVENT" : "REQUEST"));
        call(data, "setAppName", appName);
        call(data, "setHashKey", call(make(YITTRACE + "replay.specific.HashKeyBuilder"), "buildKey", meta));
        call(data, "setCodecType", jackson);
        call(data, "setDataType", RecordDataType.findByCode(record.getDataType()));
        final Object indexValue = make(DATASOURCE + "modle.PerpetualIndex$Value");
        call(indexValue, "setStatus", call(call(loadClass(DATASOURCE + "modle.PerpetualDataStatus"), "valueOf", "ACTIVE"), "getCode"));
        final Object index = make(DATASOURCE + "modle.PerpetualIndex");
        call(index, "setValue", indexValue);

        final Object node = make(DATASOURCE + "modle.PerpetualNode");
        call(node, "setTransaction", span.getTransactionId());
        call(node, "setPerpetualData", data);
        call(node, "setPerpetualIndex", index);
        return make(DATASOURCE + "h2.modle.H2EventDataWriter", node, new ByteArrayInputStream(valueBytes.toByteArray()));
    }

    private static Object make(String className, Object... args) throws ReflectiveOperationException {
        for (Constructor<?> constructor : loadClass(className).getConstructors()) {
            if (fits(constructor.getParameterTypes(), args)) {
                return constructor.newInstance(args);
            }
        }
        throw new NoSuchMethodException(className + ".<init>");
    }

    /** calls the public method of that name whose parameters take the arguments; static when target is a Class */
    private static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
        final boolean isStatic = target instanceof Class;
        final Class<?> type = isStatic ? (Class<?>) target : target.getClass();
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && fits(method.getParameterTypes(), args)) {
                return method.invoke(isStatic ? null : target, args);
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }

    private static boolean fits(Class<?>[] parameterTypes, Object[] args) {
        if (parameterTypes.length != args.length) {
            return false;
        }
        for (int i = 0; i < args.length; i++) {
            final Class<?> parameterType = MethodType.methodType(parameterTypes[i]).wrap().returnType();
            if (args[i] == null ? parameterTypes[i].isPrimitive() : !parameterType.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
