/*
 * Records Dubbo provider and consumer calls as record data, and during replay feeds recorded
 * results back into those calls. Each side records through its own RecorderService, tagged with
 * its data type code. A synchronous consumer call is recorded at once. An async one keeps a
 * RecordMeta on its response future, set by setConsumerRecordMeta, and is recorded when
 * recordDoReceived runs. For replay, fillProviderReplayData binds a ReplayCallContext to the span,
 * ConsumerReplayService rebuilds consumer results, and checkAndReportRequestResult compares
 * provider outcomes with the recorded ones, while a command listener toggles a shared lookup flag.
 */
package com.navercorp.pinpoint.plugin.dubbo.manager;

import com.alibaba.dubbo.remoting.exchange.ResponseFuture;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.RpcContext;
import com.alibaba.dubbo.rpc.RpcInvocation;
import com.alibaba.dubbo.rpc.RpcResult;
import com.alibaba.dubbo.rpc.protocol.dubbo.FutureAdapter;
import com.navercorp.pinpoint.bootstrap.context.RecordData;
import com.navercorp.pinpoint.bootstrap.context.RecorderMeta;
import com.navercorp.pinpoint.bootstrap.context.SpanRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.TraceId;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayCallContext;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayContext;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayData;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDatasource;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDecoder;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayEvent;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayKeyBuilder;
import com.navercorp.pinpoint.bootstrap.interceptor.replay.ThrowThrowable;
import com.navercorp.pinpoint.bootstrap.logging.PLogger;
import com.navercorp.pinpoint.bootstrap.logging.PLoggerFactory;
import com.navercorp.pinpoint.bootstrap.recorder.YitRecorder;
import com.navercorp.pinpoint.bootstrap.repeater.YitRepeater;
import com.navercorp.pinpoint.common.replay.CommandConstants;
import com.navercorp.pinpoint.common.replay.CommandListener;
import com.navercorp.pinpoint.common.replay.CommandType;
import com.navercorp.pinpoint.common.replay.RecordDataType;
import com.navercorp.pinpoint.common.replay.ReplayResultConstants.MsgType;
import com.navercorp.pinpoint.common.replay.Task;
import com.navercorp.pinpoint.common.replay.TaskContext;
import com.navercorp.pinpoint.common.replay.TaskResult;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

public class DubboRecorder {

    private static final PLogger LOGGER = PLoggerFactory.getLogger(DubboRecorder.class);


    /**
     * The provider and consumer recorders differ only in the data type code they write into each
     * record, replay key and filter check.
     */
    private static final RecorderService providerRecorderService = new RecorderService(RecordDataType.DUBBO_PROVIDER.getCode());

    private static final RecorderService consumerRecorderService = new RecorderService(RecordDataType.DUBBO_CONSUMER.getCode());

    private static final ConsumerReplayService handlerReplayService = new ConsumerReplayService();


    /**
     * Shared flag that starts false and is changed only by the command listener's task. When true,
     * fillProviderReplayData falls back to a key built from the provider invocation if the request
     * lacks transaction and span id attachments.
     */
    private static final AtomicBoolean REPLAY_DATA_BY_PROVIDER_ARGS = new AtomicBoolean(false);
    private static final CommandListener REPLAY_DATA_BY_PROVIDER_ARGS_LISTENER = new ReplayDataByProviderArgsListener();



    /**
     * The listener receives the enable/disable command only while it is registered with the replay
     * context; deregisterCommandListener removes it again.
     */
    public static void registerCommandListener(ReplayContext replayContext) {
        replayContext.register(REPLAY_DATA_BY_PROVIDER_ARGS_LISTENER);
    }

    public static void deregisterCommandListener(ReplayContext replayContext) {
        replayContext.deregister(REPLAY_DATA_BY_PROVIDER_ARGS_LISTENER);
    }


    /**
     * Only the first cid seen on a span is kept, because a span that already has one returns
     * early. An argument that is not an RpcInvocation passes a null cid to YitRecorder.recordCid.
     */
    public static void recordCid(SpanRecorder spanRecorder, Object arg) {
        if (spanRecorder.getResultRecorder().hasCid()) return;

        YitRecorder.recordCid(spanRecorder, getCid(arg));
    }

    private static String getCid(Object arg) {
        if (!(arg instanceof RpcInvocation)) return null;

        return getCid((RpcInvocation)arg);
    }

    private static String getCid(RpcInvocation invocation) {
        return invocation.getAttachment("_cid");
    }


    /**
     * Returns null when the "_DUBBO_SPAN_ID" attachment is absent; a non-numeric value makes
     * Long.valueOf throw NumberFormatException.
     */
    private static Long nextSpanId(RpcInvocation invocation) {
        final String nextSpanIdStr = invocation.getAttachment("_DUBBO_SPAN_ID");
        if (nextSpanIdStr == null) return null;

        return Long.valueOf(nextSpanIdStr);
    }

    /**
     * args[0] must be the RpcInvocation and target the Invoker, because setMeta casts both to
     * build the api and arguments.
     */
    public static void recordProvider(Trace trace, boolean isEvent, Object target, Object result, Throwable throwable, Object... args) {

        providerRecorderService.recordResult(trace, isEvent, target, args[0], result, throwable);
    }

    public static void recordConsumer(Trace trace, boolean isEvent, Object target, Object arg, Object result, Throwable throwable) {
        // A successful async call is skipped here because its reply is recorded later through
        // recordDoReceived; a throwable raised at call time is still recorded right away.
        if (throwable == null && isConsumerAsync()) {
            return;
        }

        consumerRecorderService.recordResult(trace, isEvent, target, arg, result, throwable);
    }

    /**
     * Only target, result and throwable arrive here, so the api and arguments come from the
     * RecordMeta stored earlier on the target. Targets without RecordMetaFeild are ignored.
     */
    public static void recordDoReceived(Trace trace, Object target, Object result, Throwable throwable) {
        if (!(target instanceof RecordMetaFeild)) {
            return;
        }

        consumerRecorderService.recordAsyncResult(trace, ((RecordMetaFeild) target)._$PINPOINT$_getRecordMeta(), result, throwable);
    }

    /**
     * Captures the invocation's api, parameter types, arguments, span id and cid on the future, so
     * that isConsumerAsync and recordDoReceived can read them after the call returns.
     */
    public static void setConsumerRecordMeta(Object target, RpcInvocation rpcInvocation) {
        if (!(target instanceof RecordMetaFeild)) {
            return;
        }

        ((RecordMetaFeild) target)._$PINPOINT$_setRecordMeta(consumerRecorderService.getRecordMeta(rpcInvocation));
    }

    private static ReplayContext getReplayContext(TraceContext traceContext) {
        return traceContext.getReplayContext();
    }

    /**
     * Applies only when both the controller-call and replay-id attachments are present. The replay
     * id is parsed as a Long and its existing context looked up; if none is found,
     * YitRepeater.throwReplayException is called. Requests without these attachments get null,
     * which tells the caller to create a new context.
     */
    public static ReplayCallContext getReplayCallContext(TraceContext traceContext, RpcInvocation invocation) {
        if (invocation.getAttachment("_##PINPOINT_REPLAY_CONTROLLER_CALL") != null &&
            invocation.getAttachment("_##PINPOINT_REPLAY_ID") != null) {
            final Long key = Long.valueOf(invocation.getAttachment("_##PINPOINT_REPLAY_ID"));
            ReplayCallContext replayCallContext = getReplayContext(traceContext).getReplayCallContext(key, true);
            if (replayCallContext == null) {
                YitRepeater.throwReplayException(String.format("can not found ReplayCallContext for replayId(%s)", invocation.getAttachment("_##PINPOINT_REPLAY_ID")), MsgType.FAIL_DUBBO_REPLAY_PROVIDER);
            }
            return replayCallContext;
        }

        return null;
    }

    /**
     * Binds a ReplayCallContext to the span of a sampled provider call, reusing a
     * controller-driven one or creating a new one. Replay data is picked in order: first by the
     * transaction and span id attachments when both exist, then, if the flag is on, by a key built
     * from the invocation; otherwise it stays unset.
     */
    public static void fillProviderReplayData(TraceContext traceContext, Object target, String returnType, Object[] args) {
        final Trace trace = traceContext.currentRawTraceObject();
        // Absent or unsampled traces get no replay context at all.
        if (trace == null || !trace.canSampled()) {
            return;
        }

        final ReplayContext replayContext = traceContext.getReplayContext();
        final ReplayDatasource replayDatasoucre = replayContext.getReplayDatasource();
        // args[0] must be an RpcInvocation; any other type makes this cast throw
        // ClassCastException.
        final RpcInvocation invocation = (RpcInvocation)args[0];

        //是否已经存在ReplayCallContext标志,也可以说是一次业务行为...
        ReplayCallContext replayCallContext = getReplayCallContext(traceContext, invocation);

        if (replayCallContext == null) {
            replayCallContext = getReplayContext(traceContext).newReplayCallContext();
        }

        // A reused context that already holds replay data keeps it, so a lookup happens only when
        // none is set.
        if (replayCallContext.getReplayData() == null) {
            if (invocation.getAttachment("_##PINPOINT_REPLAY_DUBBO_TRASACTION_ID") != null &&
                invocation.getAttachment("_##PINPOINT_REPLAY_DUBBO_SPAN_ID") != null) {
                final String txId = invocation.getAttachment("_##PINPOINT_REPLAY_DUBBO_TRASACTION_ID");
                final long spanId = Long.valueOf(invocation.getAttachment("_##PINPOINT_REPLAY_DUBBO_SPAN_ID"));
                ReplayData replayData = replayDatasoucre.getReplayData(txId, spanId);

                replayCallContext.setReplayData(replayData);
            } else if (REPLAY_DATA_BY_PROVIDER_ARGS.get()) {
                ReplayKeyBuilder keyBuilder = replayDatasoucre.newKeyBuilder();
                // The key is filled by the same provider setMeta that recordProvider uses for
                // record data: api, arguments, RecordResult return type and the provider data
                // type.
                providerRecorderService.setMeta(keyBuilder, target, args[0]);
                Object key = keyBuilder.buildKey();
                ReplayData replayData = replayDatasoucre.getReplayData(key);
                replayCallContext.setReplayData(replayData);
                // A miss is only logged, and the context keeps null replay data.
                if (replayData == null) {
                    LOGGER.warn("can not found Root Catch ReplayData for dubbo provider, metaInfo({}) key({})({}) txId=({}) spanId({})",
                        YitRepeater.metaInfo(keyBuilder), key.hashCode(), key.toString(), trace.getTraceId().getTransactionId(), trace.getTraceId().getSpanId());

                }
            }
        }

        // The context is stamped with the current transaction and span ids whether or not replay
        // data was found.
        final TraceId traceId = traceContext.currentTraceObject().getTraceId();
        replayCallContext.setTxId(traceId.getTransactionId());
        replayCallContext.setSpanId(traceId.getSpanId());

        final SpanRecorder spanRecorder = traceContext.currentRawTraceObject().getSpanRecorder();
        spanRecorder.setReplayCallContext(replayCallContext);
    }

    /**
     * args[1] must be the invoked Method; YitRecorder makes the decision for the consumer data
     * type.
     */
    public static boolean isReplayConsumerByFilter(TraceContext traceContext, Object[] args) {
        return consumerRecorderService.isReplayByFilter(traceContext, (Method)args[1]);
    }

    public static RecordResult getHandleConsumerReplayData(TraceContext traceContext, Object target, Object[] args, Type genericReturnType) throws Throwable {
        return handlerReplayService.getConsumerReplayData(traceContext, target, args, genericReturnType);
    }

    /**
     * After a replayed provider call, compares its outcome with the recorded request event. A
     * report goes to the replay context when the call-level throwable, or the exception inside the
     * RpcResult, has the same class as the recorded exception. Nothing is reported when the
     * context, replay data or request event is missing. Any Exception raised during the check is
     * logged and swallowed, so the call itself is unaffected.
     */
    public static void checkAndReportRequestResult(TraceContext traceContext, Object target, Object[] args, Object result, Throwable throwable) {
        final Trace trace;
        try {
            trace = traceContext.currentRawTraceObject();
            ReplayCallContext replayCallContext = YitRepeater.getReplayCallContext(trace);
            if (replayCallContext == null || replayCallContext.getReplayData() == null) {
                return;
            }
            ReplayData replayData = replayCallContext.getReplayData();
            if (replayData.getRequestData() == null) {
                return;
            }
            ReplayEvent replayEvent = replayData.getRequestData();

            if (replayEvent == null) {
                return;
            }

            final Object resultThrowable = replayEvent.getThrowableObj();
            // The call-level throwable is checked first, and a class match ends the check before
            // the result is looked at.
            if (YitRepeater.classEquals(resultThrowable, throwable)) {
                TaskResult taskResult = TaskResult.newFail(MsgType.FAIL_DUBBO_PROVIDER_THROW_EXPECT_SERVICE_EXCEPTION,
                        String.format("dubbo provider Throwable(%s).msg:%s", throwable.getClass(), throwable.getMessage()));
                replayCallContext.replayReport(taskResult);

                return;
            }

            if (result == null) {
                return;
            }

            // A non-null result that is not an RpcResult is reported as a replay failure.
            if (!(result instanceof RpcResult)) {
                replayCallContext.replayReport(TaskResult.newFail(MsgType.FAIL_DUBBO_REPLAY_PROVIDER,
                        String.format("dubbo result type(%s) must be com.alibaba.dubbo.rpc.RpcResult", result.getClass())));
                return;
            }

            RpcResult rpcResult = (RpcResult)result;
            ReplayDecoder replayDecoder = YitRepeater.getReplayDecoder(traceContext);

            // The recorded api result decodes to a RecordResult. Its exception field, which
            // create() stored through recordData.throwableData, needs a second decode before the
            // classes can be compared.
            RecordResult recordResult = (RecordResult)replayDecoder.convertBodyValue(replayEvent.getApiResult(), null);
            Object resultException = recordResult == null ? null : replayDecoder.convertBodyValue(recordResult.getException(), null);

            Throwable rpcThrowable = rpcResult.getException();
            if (YitRepeater.classEquals(resultException, rpcThrowable)) {
                TaskResult taskResult = TaskResult.newFail(MsgType.FAIL_DUBBO_PROVIDER_THROW_EXPECT_SERVICE_EXCEPTION,
                        String.format("dubbo provider rpc result Throwable(%s).msg:%s", rpcThrowable.getClass(), rpcThrowable.getMessage()));
                replayCallContext.replayReport(taskResult);

                return;
            }
        } catch (Exception e) {
            LOGGER.warn("check and report requeset result fail", e);
        }
    }

    /**
     * Serves consumer replay: it builds a key from the invoked method and arguments, fetches the
     * matching recorded event for the current trace, and turns it back into a RecordResult.
     */
    private static class ConsumerReplayService {
        public RecordResult getConsumerReplayData(TraceContext traceContext, Object target, Object[] args, Type genericReturnType) throws Throwable {
            final Trace trace = traceContext.currentRawTraceObject();
            YitRepeater.checkTrace(trace);

            final ReplayDatasource replayDatasoucre = traceContext.getReplayContext().getReplayDatasource();
            final ReplayKeyBuilder keyBuilder = replayDatasoucre.newKeyBuilder();

            setMeta(keyBuilder, target, args);

            ReplayEvent replayEvent = YitRepeater.getReplayEvent(trace, replayDatasoucre, keyBuilder);
            return getRecordResult(replayEvent, replayDatasoucre.getReplayDecoder(), genericReturnType);
        }

        /**
         * Calls YitRepeater.throwRuntimeException when the decoded value is not a RecordResult.
         * The exception is decoded only if it is not already a Throwable. The result is decoded
         * against genericReturnType so generic return values come back with their type, and null
         * results or exceptions stay null.
         */
        private RecordResult getRecordResult(ReplayEvent replayEvent, ReplayDecoder replayDecoder, Type genericReturnType) throws ThrowThrowable {
            Object apiResult = replayEvent.getApiResult();
            apiResult = replayDecoder.convertBodyValue(apiResult, null);
            if (!(apiResult instanceof RecordResult)) {
                YitRepeater.throwRuntimeException(String.format("ReplayEvent api result is not RecordResult"));
            }

            RecordResult recordResult = (RecordResult) apiResult;
            if (recordResult.getException() != null && !(recordResult.getException() instanceof Throwable)) {
                recordResult.setException(replayDecoder.convertBodyValue(recordResult.getException(), null));
            }

            if (recordResult.getResult() != null) {
                recordResult.setResult(replayDecoder.convertBodyValue(recordResult.getResult(), genericReturnType));
            }
            return recordResult;
        }

        public void setMeta(ReplayKeyBuilder keyBuilder, Object target, Object[] args) {
            // args[1] must be the invoked Method and args[2] its Object[] of arguments.
            consumerRecorderService.setMeta(keyBuilder, (Method) args[1], (Object[])args[2]);
        }
    }

    /**
     * Turns a Dubbo result into the stored RecordResult. A null result gives an empty
     * RecordResult, and a result that is not an RpcResult is logged and gives null. An RpcResult
     * contributes its attachments, its value and its exception, converted by
     * recordData.throwableData.
     */
    private static RecordResult create(RecordData recordData, Object result) {
        final RecordResult recordResult = new RecordResult();
        if (result == null) {
            return recordResult;
        }

        if (!(result instanceof RpcResult)) {
            LOGGER.warn(String.format("recordData id(%s) record fail, result(%s) is no RpcResult", recordData.getId(), result.getClass()));
            return null;
        }

        RpcResult rpcResult = (RpcResult) result;
        recordResult.setAttachments(rpcResult.getAttachments());

        Throwable serviceException = rpcResult.getException();
        recordResult.setException(serviceException == null ? null : recordData.throwableData(serviceException));
        recordResult.setResult(rpcResult.getValue());

        return recordResult;
    }

    /**
     * A call counts as async only when RpcContext holds a FutureAdapter whose ResponseFuture
     * already carries a non-null RecordMeta, set by setConsumerRecordMeta. Any other future, or
     * none, means the call is treated as synchronous.
     */
    private static boolean isConsumerAsync() {
        Future future = RpcContext.getContext().getFuture();
        if (!(future instanceof FutureAdapter)) return false;


        ResponseFuture responseFuture = ((FutureAdapter) future).getFuture();
        if (responseFuture instanceof RecordMetaFeild &&
            ((RecordMetaFeild)responseFuture)._$PINPOINT$_getRecordMeta() != null) {
            return true;
        }

        return false;
    }


    /**
     * The dataType given at construction is written into every record, replay key and filter check
     * this instance produces, which keeps provider and consumer entries apart.
     */
    static class RecorderService {
        private final short dataType;

        public RecorderService(short dataType) {
            this.dataType = dataType;
        }

        /**
         * A null RecordData from YitRecorder.recordData ends the call with nothing set. The result
         * is stored wrapped by create, which may give null, and the call-level throwable is stored
         * separately.
         */
        public void recordResult(Trace trace, boolean isEvent, Object target, Object arg, Object result, Throwable throwable) {
            RecordData recordData = YitRecorder.recordData(trace, isEvent);
            if (recordData == null) {
                return;
            }

            setMeta(recordData, target, arg);

            recordData.setResult(RecordResult.class, DubboRecorder.create(recordData, result));
            recordData.setThrowable(throwable);
        }

        /**
         * Record data is always requested with isEvent true. Metadata comes from the RecordMeta
         * captured at call time instead of from an invocation.
         */
        public void recordAsyncResult(Trace trace, RecordMeta recordMeta, Object result, Throwable throwable) {
            RecordData recordData = YitRecorder.recordData(trace, true);
            if (recordData == null) {
                return;
            }

            setAsyncMeta(trace, recordData, recordMeta);

            RecordResult recordResult = DubboRecorder.create(recordData, result);
            if (recordResult == null) return;

            // Marks the result as async before it is stored.
            recordResult.setAsync(true);
            // A non-null throwable passed in replaces the exception that create stored.
            if (throwable != null) {
                recordResult.setException(throwable);
            }
            recordData.setResult(RecordResult.class, recordResult);
        }

        /**
         * The class name is null when the invocation has no invoker or the invoker has no
         * interface; the span id and cid are read from the attachments at the moment of the call.
         */
        private RecordMeta getRecordMeta(RpcInvocation invocation) {
            String api = YitRecorder.buildApi(getClassName(invocation), invocation.getMethodName());

            return new RecordMeta(api, invocation.getParameterTypes(), invocation.getArguments(), dataType,
                DubboRecorder.nextSpanId(invocation), DubboRecorder.getCid(invocation));
        }

        private String getClassName(RpcInvocation invocation) {
            Invoker<?> invoker = invocation.getInvoker();
            if (invoker == null) {
                return null;
            }

            final Class invokerInterface = invoker.getInterface();
            if (invokerInterface == null) {
                return null;
            }

            return invokerInterface.getName();
        }



        /**
         * Writes the same fields as the provider setMeta, adds the span id only when one was
         * captured, and records the captured cid on the span recorder.
         */
        private void setAsyncMeta(Trace trace, RecordData recordData, RecordMeta recordMeta) {
            recordData.setApi(recordMeta.getApi());
            recordData.setArgs(recordMeta.getParameterTypes(), recordMeta.getArguments());
            recordData.setReturnType(RecordResult.class.getName());
            recordData.setDataType(dataType);
            if (recordMeta.getNextSpanId() != null) {
                recordData.setNextSpanId(recordMeta.getNextSpanId());
            }

            YitRecorder.recordCid(trace.getSpanRecorder(), recordMeta.getCid());
        }

        /**
         * target must be a Dubbo Invoker and arg an RpcInvocation. The api joins the invoker's
         * interface name with the method name, and the return type is always the RecordResult
         * class name because results are stored wrapped in RecordResult.
         */
        public void setMeta(RecorderMeta recorderMeta, Object target, Object arg) {
            RpcInvocation invocation = (RpcInvocation)arg;
            recorderMeta.setApi(YitRecorder.buildApi(((Invoker<?>)target).getInterface().getName(), invocation.getMethodName()));
            recorderMeta.setArgs(invocation.getParameterTypes(), invocation.getArguments());
            recorderMeta.setReturnType(RecordResult.class.getName());
            recorderMeta.setDataType(dataType);
        }

        /**
         * Replay-key counterpart of setMeta above; it takes the class name, parameter types and
         * method name from a reflected Method instead of an invoker and invocation.
         */
        public void setMeta(ReplayKeyBuilder keyBuilder, Method method, Object[] args) {
            keyBuilder.setApi(YitRecorder.buildApi(method.getDeclaringClass().getName(), method.getName()));
            keyBuilder.setArgs(method.getParameterTypes(), args);
            keyBuilder.setReturnType(RecordResult.class.getName());
            keyBuilder.setDataType(dataType);
        }

        public boolean isReplayByFilter(TraceContext traceContext, Method method) {
            return YitRecorder.isReplayByFilter(traceContext, dataType, method);
        }
    }


    /**
     * Handles the command that toggles REPLAY_DATA_BY_PROVIDER_ARGS. The command is split on
     * commas and its second field is the action: "cmd,enable" yields one task that sets the flag
     * to true, while "cmd" alone logs an index error and yields no task.
     */
    static class ReplayDataByProviderArgsListener implements CommandListener {

        /**
         * Index of the enable/disable word in the comma-split command.
         */
        private static final int ARG_INDEX = 1;

        @Override
        public String name() {
            return "GET_REPLAY_DATA_BY_DUBBO_PROVIDER_ARGS";
        }

        @Override
        public CommandType commandType() {
            return CommandType.DUBBO_REPLAY_COMMAND;
        }

        @Override
        public Iterator<Task> taskIterator(final String command) {
            String[] messages = command.split(",");
            if (!CommandConstants.indexAvailable(messages, ARG_INDEX)) {
                LOGGER.error(CommandConstants.indexErrorFormat(command, ARG_INDEX));
                return Collections.emptyIterator();
            }

            final String arg = messages[1];

            // The flag changes only when the single returned task runs, not when the command is
            // parsed.
            return CommandListener.singleTaskIterator(new Task() {

                @Override
                public void setContext(TaskContext o) {

                }

                @Override
                public void rejectedExecution(Throwable e) {
                    LOGGER.error("run ReplayDataByProviderArgsListener error", e);
                }

                @Override
                public TaskResult run() {
                    switch (arg) {
                        case "enable":
                            REPLAY_DATA_BY_PROVIDER_ARGS.set(true);
                            return TaskResult.newNormalResult("enable Replay Data By Provider Args");

                        case "disable":
                            REPLAY_DATA_BY_PROVIDER_ARGS.set(false);
                            return TaskResult.newNormalResult("disable Replay Data By Provider Args");

                        // Any other word, including a different case such as "Enable", leaves the
                        // flag as it is and returns a format error.
                        default:
                            return TaskResult.newFail(MsgType.FAIL_COMMAND_FORMAT_ERROR,
                                String.format("can not found enable or disable in command(%s)", command));
                    }
                }
            });
        }
    }
}
