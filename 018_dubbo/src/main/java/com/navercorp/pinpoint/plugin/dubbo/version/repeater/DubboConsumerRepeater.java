/*
 * During replay, stands in for a Dubbo consumer call by returning the recorded outcome instead of
 * calling the remote service. A lookup key is built from the invoked Method (args[1]) and its
 * argument array (args[2]). The recorded ReplayEvent for the current trace is then fetched and
 * decoded back into a RecordResult. replay reports any recorded exception to the replay call
 * context, rethrows it for calls that are not async, and passes the result to
 * DubboClassService.setFuture on a new async context.
 */
package com.navercorp.pinpoint.plugin.dubbo.version.repeater;

import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDatasource;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayDecoder;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayEvent;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayKeyBuilder;
import com.navercorp.pinpoint.bootstrap.interceptor.replay.ThrowThrowable;
import com.navercorp.pinpoint.bootstrap.recorder.YitRecorder;
import com.navercorp.pinpoint.bootstrap.repeater.ReplayService;
import com.navercorp.pinpoint.bootstrap.repeater.YitEventRepeater;
import com.navercorp.pinpoint.bootstrap.repeater.YitRepeater;
import com.navercorp.pinpoint.common.replay.RecordDataType;
import com.navercorp.pinpoint.common.replay.ReplayResultConstants;
import com.navercorp.pinpoint.common.replay.TaskResult;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.plugin.dubbo.model.RecordResult;
import com.navercorp.pinpoint.plugin.dubbo.version.DubboClassService;
import com.navercorp.pinpoint.plugin.dubbo.version.MetaUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

public class DubboConsumerRepeater implements ReplayService {

  private final TraceContext traceContext;
  private final DubboClassService dubboClassService;

  public DubboConsumerRepeater(TraceContext traceContext, DubboClassService dubboClassService) {
    this.traceContext = traceContext;
    this.dubboClassService = dubboClassService;
  }

  /**
   * The filter decision is made on the Method at args[1] under the DUBBO_CONSUMER type code.
   */
  public boolean isReplayConsumerByFilter(Object[] args) {
    return YitRecorder.isReplayByFilter(traceContext, RecordDataType.DUBBO_CONSUMER.getCode(), (Method) args[1]);
  }

  public Object replay(YitEventRepeater yitEventRepeater) throws Throwable {
    Method method = (Method) yitEventRepeater.getArgs()[1];
    // The meta attribute has the form "YIT-REPLAY(DUBBO):<declaring class>:<method>"; for example,
    // method bar on a.b.Foo gives "YIT-REPLAY(DUBBO):a.b.Foo:bar".
    yitEventRepeater.getRecorder().recordAttribute(AnnotationKey.YIT_REPLAY_META, String.format("%s:%s:%s",
            "YIT-REPLAY(DUBBO)", method.getDeclaringClass().getName(), method.getName()));

    // Decoding uses the method's generic return type, so a recorded value for a method returning
    // List<Foo> is converted back to that type.
    RecordResult result = getHandleConsumerReplayData(yitEventRepeater.getTarget(), yitEventRepeater.getArgs(),
            method.getGenericReturnType());
    // A recorded exception that decodes to a Throwable is reported as a failure of the
    // expected-service-exception kind; the replay still goes on to return or throw below.
    if (result.getException() != null
            && result.getException() instanceof Throwable) {
      Throwable e = (Throwable) result.getException();
      yitEventRepeater.getReplayCallContext().replayReport(TaskResult.newFail(
              ReplayResultConstants.MsgType.FAIL_EVENT_THROW_EXPECT_SERVICE_EXCEPTION,
              "replay dubbo consumer throw expect exception", e));
    }

    // For calls that are not async, the recorded exception is passed to YitRepeater.tryThrow;
    // async results skip this and reach setFuture with the exception still inside the
    // RecordResult.
    if (!result.isAsync()) {
      YitRepeater.tryThrow(result.getException());
    }

    Object resultObj = result.getResult();
    // setFuture runs before the null check, so it also gets a null result; a new async context is
    // taken from the recorder for it.
    dubboClassService.setFuture(yitEventRepeater.getRecorder().recordNextAsyncContext(), resultObj, result);
    // A null recorded result is swapped for the replay context's nullReturn value instead of being
    // returned as plain null.
    if (resultObj == null) {
      return traceContext.getReplayContext().nullReturn();
    }
    return resultObj;
  }

  /**
   * Public entry point that only delegates, so callers outside replay can fetch the decoded
   * RecordResult too.
   */
  public RecordResult getHandleConsumerReplayData(Object target, Object[] args, Type genericReturnType) throws Throwable {
    return getConsumerReplayData(target, args, genericReturnType);
  }

  private RecordResult getConsumerReplayData(Object target, Object[] args, Type genericReturnType)
          throws Throwable {
    Trace trace = traceContext.currentRawTraceObject();
    // The raw trace is validated first; the lookup below needs it.
    YitRepeater.checkTrace(trace);
    ReplayDatasource replayDatasoucre = traceContext.getReplayContext().getReplayDatasource();
    ReplayKeyBuilder keyBuilder = replayDatasoucre.newKeyBuilder();
    // The key is built from the Method and the arguments of this call with the consumer type code,
    // before the datasource is queried.
    setMeta(keyBuilder, args);

    ReplayEvent replayEvent = YitRepeater.getReplayEvent(trace, replayDatasoucre, keyBuilder);
    return getRecordResult(replayEvent, replayDatasoucre.getReplayDecoder(), genericReturnType);
  }

  private RecordResult getRecordResult(final ReplayEvent replayEvent,
                                       final ReplayDecoder replayDecoder, Type genericReturnType) throws ThrowThrowable {
    Object apiResult = replayEvent.getApiResult();
    // The API result is first decoded with no target type and must come out as a RecordResult;
    // anything else ends in YitRepeater.throwRuntimeException.
    apiResult = replayDecoder.convertBodyValue(apiResult, null);
    if (!(apiResult instanceof RecordResult)) {
      YitRepeater.throwRuntimeException("ReplayEvent api result is not RecordResult");
    }
    RecordResult recordResult = ((RecordResult) apiResult);
    // The exception is decoded only if it is not already a Throwable, so an exception that is
    // already decoded is kept as is.
    if (recordResult.getException() != null
            && !(recordResult.getException() instanceof Throwable)) {
      recordResult.setException(replayDecoder.convertBodyValue(recordResult.getException(), null));
    }
    if (recordResult.getResult() != null) {
      recordResult.setResult(replayDecoder.convertBodyValue(recordResult.getResult(), genericReturnType));
    }
    return recordResult;
  }

  /**
   * args[1] must be the Method and args[2] its Object[] arguments; other shapes fail the casts.
   */
  private static void setMeta(ReplayKeyBuilder keyBuilder, Object[] args) {
    MetaUtils.fillMeta(keyBuilder, (Method) args[1], (Object[]) args[2], RecordDataType.DUBBO_CONSUMER.getCode());
  }

}
