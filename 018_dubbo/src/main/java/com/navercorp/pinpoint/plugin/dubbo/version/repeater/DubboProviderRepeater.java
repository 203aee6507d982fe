/*
 * Prepares replay for incoming Dubbo provider calls and checks how they ended.
 * fillProviderReplayData runs when a request arrives. It takes the ReplayCallContext named by the
 * request attachments or creates a new one, and attaches recorded ReplayData when the context has
 * none. That data is looked up by transaction and span id from the attachments, or, when
 * argument-based lookup is on, by a key built from the provider arguments. The context is then
 * bound to the trace through YitRepeater. checkAndReportRequestResult reads it back from the trace
 * and reports a failure when the thrown throwable, or the exception inside the RPC result, matches
 * the recorded one by class. The nested singleton listener switches argument-based lookup on or
 * off in response to "enable" or "disable" commands, but only after registerCommandListener has
 * added it to the ReplayContext.
 */
package com.navercorp.pinpoint.plugin.dubbo.version.repeater;

import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayCallContext;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayContext;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayData;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDatasource;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDecoder;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayEvent;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayKeyBuilder;
import com.navercorp.pinpoint.bootstrap.logging.PLogger;
import com.navercorp.pinpoint.bootstrap.logging.PLoggerFactory;
import com.navercorp.pinpoint.bootstrap.repeater.YitRepeater;
import com.navercorp.pinpoint.common.replay.CommandConstants;
import com.navercorp.pinpoint.common.replay.CommandListener;
import com.navercorp.pinpoint.common.replay.CommandType;
import com.navercorp.pinpoint.common.replay.RecordDataType;
import com.navercorp.pinpoint.common.replay.ReplayResultConstants;
import com.navercorp.pinpoint.common.replay.Task;
import com.navercorp.pinpoint.common.replay.TaskContext;
import com.navercorp.pinpoint.common.replay.TaskResult;
import com.navercorp.pinpoint.plugin.dubbo.model.RecordResult;
import com.navercorp.pinpoint.plugin.dubbo.version.DubboClassService;
import com.navercorp.pinpoint.plugin.dubbo.version.MetaUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class DubboProviderRepeater {

  private static final PLogger LOGGER = PLoggerFactory.getLogger(DubboProviderRepeater.class);

  private final TraceContext traceContext;
  private final DubboClassService dubboClassService;

  public DubboProviderRepeater(TraceContext traceContext, DubboClassService dubboClassService) {
    this.traceContext = traceContext;
    this.dubboClassService = dubboClassService;
  }

  private ReplayContext getReplayContext() {
    return traceContext.getReplayContext();
  }

  /**
   * Returns an existing context only when both the controller-call and the replay-id attachments
   * are present, and null otherwise so the caller creates a fresh one. The id is parsed with
   * Long.valueOf, so a value that is not a number throws NumberFormatException.
   */
  public ReplayCallContext getReplayCallContext(Map<String, String> attachments) {
    if (attachments.get("_##PINPOINT_REPLAY_CONTROLLER_CALL") != null
            && attachments.get("_##PINPOINT_REPLAY_ID") != null) {
      Long key = Long.valueOf(attachments.get("_##PINPOINT_REPLAY_ID"));
      ReplayCallContext replayCallContext = getReplayContext().getReplayCallContext(key, true);
      // An id with no matching context is passed to YitRepeater.throwReplayException with the
      // FAIL_DUBBO_REPLAY_PROVIDER type.
      if (replayCallContext == null) {
        YitRepeater.throwReplayException(String.format("can not found ReplayCallContext for replayId(%s)",
                attachments.get("_##PINPOINT_REPLAY_ID")),
                ReplayResultConstants.MsgType.FAIL_DUBBO_REPLAY_PROVIDER);
      }

      // The controller-call marker is removed from the Dubbo context before the context is
      // returned.
      dubboClassService.removeAttachmentFromContext("_##PINPOINT_REPLAY_CONTROLLER_CALL");
      return replayCallContext;
    }
    return null;
  }

  public void fillProviderReplayData(Object target, String returnType, Object[] args) {
    final Trace trace = traceContext.currentRawTraceObject();
    // Without a sampled trace, no replay context is bound for this request.
    if (trace == null || !trace.canSampled()) {
      return;
    }

    ReplayContext replayContext = traceContext.getReplayContext();
    ReplayDatasource replayDatasoucre = replayContext.getReplayDatasource();

    Map<String, String> attachments = dubboClassService.getAttachments(args[0]);
    ReplayCallContext replayCallContext = getReplayCallContext(attachments);

    if (replayCallContext == null) {
      replayCallContext = getReplayContext().newReplayCallContext();
    }

    // A context that already holds replay data keeps it; lookup happens only when the data is
    // missing.
    if (replayCallContext.getReplayData() == null) {
      // Explicit transaction and span ids take precedence over argument-based lookup; the span id
      // is parsed with Long.valueOf and unboxed to long.
      if (attachments.get("_##PINPOINT_REPLAY_DUBBO_TRASACTION_ID") != null
              && attachments.get("_##PINPOINT_REPLAY_DUBBO_SPAN_ID") != null) {
        final String txId = attachments.get("_##PINPOINT_REPLAY_DUBBO_TRASACTION_ID");
        final long spanId = Long.valueOf(attachments.get("_##PINPOINT_REPLAY_DUBBO_SPAN_ID"));
        ReplayData replayData = replayDatasoucre.getReplayData(txId, spanId);
        replayCallContext.setReplayData(replayData);
      } else if (isReplayDataByProviderArgs()) {
        ReplayKeyBuilder keyBuilder = replayDatasoucre.newKeyBuilder();
        MetaUtils.fillMeta(keyBuilder, dubboClassService, target, dubboClassService.createRpcInvocationProxy(args[0]), RecordDataType.DUBBO_PROVIDER.getCode());
        Object key = keyBuilder.buildKey();
        ReplayData replayData = replayDatasoucre.getReplayData(key);
        replayCallContext.setReplayData(replayData);
        // A failed lookup is only logged, with the key's hash, its text and the trace ids; the
        // context is still bound with no data.
        if (replayData == null) {
          LOGGER.warn("can not found Root Catch ReplayData for dubbo provider, metaInfo({}) key({})({}) txId=({}) spanId({})",
                  new Object[]{YitRepeater.metaInfo(keyBuilder), key.hashCode(), key.toString(), trace.getTraceId().getTransactionId(), trace.getTraceId().getSpanId()});
        }
      }

    }
    // The context is bound to the trace in every case that gets this far, even when it holds no
    // replay data.
    YitRepeater.setReplayCallContext(traceContext, replayCallContext);
  }


  /**
   * Exceptions thrown during the check, including a failed cast to RecordResult, are caught and
   * logged, so the check does not propagate them to the caller.
   */
  public void checkAndReportRequestResult(Object target, Object[] args, Object result, Throwable throwable) {

    try {
      Trace trace = traceContext.currentRawTraceObject();
      ReplayCallContext replayCallContext = YitRepeater.getReplayCallContext(trace);
      // Without a bound context, replay data and request event, there is nothing to compare, and
      // nothing is reported.
      if (replayCallContext == null || replayCallContext.getReplayData() == null) {
        return;
      }
      final ReplayData replayData = replayCallContext.getReplayData();
      if (replayData.getRequestData() == null) {
        return;
      }
      final ReplayEvent replayEvent = replayData.getRequestData();
      if (replayEvent == null) {
        return;
      }

      Object resultThrowable = replayEvent.getThrowableObj();
      // When the throwable matches the recorded one by class (per YitRepeater.classEquals), a
      // FAIL_DUBBO_PROVIDER_THROW_EXPECT_SERVICE_EXCEPTION report with that class and message is
      // sent, and checking stops.
      if (YitRepeater.classEquals(resultThrowable, throwable)) {

        TaskResult taskResult = TaskResult.newFail(
                ReplayResultConstants.MsgType.FAIL_DUBBO_PROVIDER_THROW_EXPECT_SERVICE_EXCEPTION,
                String.format("dubbo provider Throwable(%s).msg:%s", throwable.getClass(), throwable.getMessage()));
        replayCallContext.replayReport(taskResult);
        return;
      }

      // With no RPC result, there is no inner exception to compare.
      if (result == null) {
        return;
      }

      ReplayDecoder replayDecoder = YitRepeater.getReplayDecoder(traceContext);
      // The recorded API result is decoded with no target type and then cast; a missing
      // RecordResult gives a null expected exception.
      RecordResult recordResult = ((RecordResult) replayDecoder.convertBodyValue(replayEvent.getApiResult(), null));

      Object resultException = recordResult == null ? null : replayDecoder.convertBodyValue(recordResult.getException(), null);

      // The exception is taken out of the Dubbo RPC result and compared by class with the decoded
      // recorded exception, just as the thrown throwable was above.
      Throwable rpcThrowable = dubboClassService.getException(result);
      if (YitRepeater.classEquals(resultException, rpcThrowable)) {

        TaskResult taskResult = TaskResult.newFail(
                ReplayResultConstants.MsgType.FAIL_DUBBO_PROVIDER_THROW_EXPECT_SERVICE_EXCEPTION,
                String.format("dubbo provider rpc result Throwable(%s).msg:%s",
                        rpcThrowable.getClass(), rpcThrowable.getMessage()));
        replayCallContext.replayReport(taskResult);
        return;
      }

    } catch (Exception e) {
      LOGGER.warn("check and report requeset result fail", e);
    }

  }


  /**
   * Registers the shared singleton, so the listener state is global across all
   * DubboProviderRepeater instances; deregisterCommandListener removes the same instance.
   */
  public static void registerCommandListener(ReplayContext replayContext) {
    replayContext.register(ReplayDataByProviderArgsListener.INSTANCE);
  }

  public static void deregisterCommandListener(ReplayContext replayContext) {
    replayContext.deregister(ReplayDataByProviderArgsListener.INSTANCE);
  }

  /**
   * Read on each provider request that has no replay data and no transaction or span id
   * attachments.
   */
  private static boolean isReplayDataByProviderArgs() {
    return ReplayDataByProviderArgsListener.INSTANCE.isReplay();
  }

  /**
   * Command listener that turns argument-based provider data lookup on or off.
   */
  static class ReplayDataByProviderArgsListener implements CommandListener {

    public static final ReplayDataByProviderArgsListener INSTANCE = new ReplayDataByProviderArgsListener();

    /**
     * The command is split on commas and field 1 is the argument; for command "x,enable" the split
     * gives ["x","enable"] and index 1 selects "enable".
     */
    private static final int ARG_INDEX = 1;

    /**
     * Starts false, so argument-based lookup is off until enabled; it is atomic because it is
     * written by command tasks and read by request handling.
     */
    private final AtomicBoolean enable = new AtomicBoolean(false);

    @Override
    public String name() {
      return "GET_REPLAY_DATA_BY_DUBBO_PROVIDER_ARGS";
    }

    @Override
    public CommandType commandType() {
      return CommandType.DUBBO_REPLAY_COMMAND;
    }

    public boolean isReplay() {
      return this.enable.get();
    }

    @Override
    public Iterator<Task> taskIterator(String command) {
      String[] messages = command.split(",");
      // A command with too few fields is logged as an error and yields no task.
      if (!CommandConstants.indexAvailable(messages, ARG_INDEX)) {
        LOGGER.error(CommandConstants.indexErrorFormat(command, ARG_INDEX));
        return Collections.emptyIterator();
      }

      // The argument is captured when the command is parsed, but the flag changes only when the
      // task runs.
      final String arg = messages[ARG_INDEX];
      return CommandListener.singleTaskIterator(new Task() {
        @Override
        public void setContext(TaskContext context) {

        }

        @Override
        public void rejectedExecution(Throwable throwable) {
          LOGGER.error("run ReplayDataByProviderArgsListener error", throwable);
        }

        @Override
        public TaskResult run() {
          // The match is exact and case-sensitive; "Enable", or " enable" from the command "x,
          // enable", falls through to the format error.
          switch (arg) {
            case "enable": {
              ReplayDataByProviderArgsListener.this.enable.set(true);
              return TaskResult.newNormalResult("enable Replay Data By Provider Args");
            }
            case "disable": {
              ReplayDataByProviderArgsListener.this.enable.set(false);
              return TaskResult.newNormalResult("disable Replay Data By Provider Args");
            }
            default:
              break;
          }
          return TaskResult.newFail(ReplayResultConstants.MsgType.FAIL_COMMAND_FORMAT_ERROR,
                  String.format("can not found enable or disable in command(%s)", command));
        }
      });
    }
  }
}
