/*
 * Copies the caller's "_cid" attachment onto the span recorder and marks spans for result
 * recording. Both public methods act only while YitRecorder.recording reports true for the current
 * trace.
 */
package com.navercorp.pinpoint.plugin.dubbo.version.recorder;

import com.navercorp.pinpoint.bootstrap.context.SpanRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.recorder.YitRecorder;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.plugin.dubbo.version.DubboClassService;

public class SmallRecorder {

  private final TraceContext traceContext;
  private final DubboClassService dubboClassService;

  public SmallRecorder(TraceContext traceContext, DubboClassService dubboClassService) {
    this.traceContext = traceContext;
    this.dubboClassService = dubboClassService;
  }

  /**
   * The first cid wins: if the result recorder already holds one, the attachment is ignored. The
   * cid is read from the request's Dubbo attachments.
   */
  private void recordCid(SpanRecorder spanRecorder, Object request) {
    if (spanRecorder.getResultRecorder().hasCid()) {
      return;
    }
    String cid = dubboClassService.getAttachments(request).get("_cid");
    YitRecorder.recordCid(spanRecorder, cid);
  }

  public void recordCid(Trace trace, SpanRecorder spanRecorder, Object request) {
    if (!YitRecorder.recording(traceContext, trace)) {
      return;
    }
    recordCid(spanRecorder, request);
  }

  /**
   * Same recording gate as recordCid; the cid is stored first, then the span is flagged with
   * YIT_RECORD_RESULT.
   */
  public void yittraceRecordMeta(Trace trace, SpanRecorder recorder, Object request) {
    if (!YitRecorder.recording(traceContext, trace)) {
      return;
    }
    recordCid(recorder, request);
    recorder.recordAttribute(AnnotationKey.YIT_RECORD_RESULT, true);
  }
}
