/*
 * Records Dubbo provider and consumer calls as RecordData for later replay. The injected
 * DubboClassService wraps invocations and builds results, and MetaUtils fills in the call
 * metadata. Provider calls, failed consumer calls and consumer calls that are not async are
 * recorded at once. For async consumer calls, recordDubboFuture stores a RecordMeta on the future
 * object when the request goes out. recordDubboFutureDoReceived later reads that meta back and
 * records the response with the async flag set. Subclasses decide which consumer requests count as
 * async and supply the FutureDoReceivedTraceRecorder.
 */
package com.navercorp.pinpoint.plugin.dubbo.version.recorder;

import com.navercorp.pinpoint.bootstrap.context.RecordData;
import com.navercorp.pinpoint.bootstrap.context.SpanRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.recorder.YitRecorder;
import com.navercorp.pinpoint.common.replay.RecordDataType;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.plugin.dubbo.model.RecordMeta;
import com.navercorp.pinpoint.plugin.dubbo.model.RecordMetaFeild;
import com.navercorp.pinpoint.plugin.dubbo.model.RecordResult;
import com.navercorp.pinpoint.plugin.dubbo.version.DubboClassService;
import com.navercorp.pinpoint.plugin.dubbo.version.MetaUtils;
import com.navercorp.pinpoint.plugin.dubbo.version.RpcInvocationProxy;

public abstract class DubboRecorder {

  /**
   * Shared with subclasses; every record method hands the Dubbo-specific work to it, such as
   * wrapping an invocation in an RpcInvocationProxy or building a RecordResult.
   */
  protected final DubboClassService dubboClassService;


  public DubboRecorder(DubboClassService dubboClassService) {
    this.dubboClassService = dubboClassService;
  }

  /**
   * args[0] is taken as the invocation and is wrapped before anything else is checked.
   */
  public void recordDubboProvider(Trace trace, boolean isEvent, Object target, Object result, Throwable throwable, Object... args) {
    RpcInvocationProxy invocationProxy = dubboClassService.createRpcInvocationProxy(args[0]);
    final SpanRecorder spanRecorder = trace.getSpanRecorder();
    // The YIT_RECORD_RESULT attribute is set before asking for a RecordData, so the span is marked
    // even when YitRecorder returns null and nothing else is stored.
    spanRecorder.recordAttribute(AnnotationKey.YIT_RECORD_RESULT, true);
    final RecordData recordData = YitRecorder.recordData(trace, isEvent);
    // A null RecordData means this trace is not being recorded, so the call leaves no data.
    if (recordData == null) {
      return;
    }
    MetaUtils.fillMeta(recordData, dubboClassService, target, invocationProxy, RecordDataType.DUBBO_PROVIDER.getCode());
    recordData.setResult(dubboClassService.createRecordResult(recordData, result));
    recordData.setThrowable(throwable);
  }

  public void recordDubboConsumer(Trace trace, Object target, Object request, Object result, Throwable throwable) {
    // Successful async calls are skipped here and left to the future path (recordDubboFuture, then
    // recordDubboFutureDoReceived); a call that threw is recorded right away even if it is async.
    if (throwable == null && isConsumerAsync(request)) {
      return;
    }
    RpcInvocationProxy invocationProxy = dubboClassService.createRpcInvocationProxy(request);
    if(invocationProxy == null) {
      return;
    }
    // Consumer calls always ask for event-level RecordData (isEvent true), unlike the provider
    // path, where the caller chooses.
    final RecordData recordData = YitRecorder.recordData(trace, true);
    if (recordData == null) {
      return;
    }
    MetaUtils.fillMeta(recordData, dubboClassService, target, invocationProxy, RecordDataType.DUBBO_CONSUMER.getCode());
    recordData.setResult(dubboClassService.createRecordResult(recordData, result));
    recordData.setThrowable(throwable);
  }

  protected abstract boolean isConsumerAsync(Object request);

  /**
   * Runs when the request is sent: only targets that implement RecordMetaFeild can carry the meta,
   * and the request is unwrapped with getRequestData before the proxy is built.
   */
  public void recordDubboFuture(Object target, Object requestObj) {
    if (!(target instanceof RecordMetaFeild)) {
      return;
    }
    RpcInvocationProxy invocationProxy = dubboClassService.createRpcInvocationProxy(dubboClassService.getRequestData(requestObj));
    if (invocationProxy == null) {
      return;
    }
    RecordMeta recordMeta = MetaUtils.createRecordMeta(invocationProxy, RecordDataType.DUBBO_CONSUMER.getCode());
    ((RecordMetaFeild) target)._$PINPOINT$_setRecordMeta(recordMeta);

  }

  /**
   * target is already typed RecordMetaFeild, so the instanceof check only turns away null.
   */
  public void recordDubboFutureDoReceived(Trace trace, RecordMetaFeild target, Object result, Throwable throwable) {
    if (!(target instanceof RecordMetaFeild)) {
      return;
    }
    // Without a meta stored by recordDubboFuture, there is nothing to key the response on, so it
    // is not recorded.
    if (target._$PINPOINT$_getRecordMeta() == null) {
      return;
    }

    final RecordData recordData = YitRecorder.recordData(trace, true);
    if (recordData == null) {
      return;
    }

    final RecordMeta recordMeta = target._$PINPOINT$_getRecordMeta();
    MetaUtils.fillMeta(recordData, recordMeta, RecordDataType.DUBBO_CONSUMER.getCode());
    // The cid saved in the meta at send time is copied onto this trace's span recorder.
    YitRecorder.recordCid(trace.getSpanRecorder(), recordMeta.getCid());

    RecordResult recordResult = dubboClassService.createRecordResult(recordData, result);
    // If no RecordResult could be built, the RecordData keeps no result.
    if (recordResult == null) {
      return;
    }
    // DubboConsumerRepeater.replay reads this flag and skips YitRepeater.tryThrow for async
    // results.
    recordResult.setAsync(true);
    // A non-null throwable replaces the service exception that createRecordResult stored.
    if (throwable != null) {
      recordResult.setException(throwable);
    }
    recordData.setResult(recordResult);
  }

  public abstract FutureDoReceivedTraceRecorder createFutureDoReceivedRecorder(TraceContext traceContext);
}
