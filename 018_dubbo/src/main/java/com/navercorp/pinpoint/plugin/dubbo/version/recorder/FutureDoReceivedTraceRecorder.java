/*
 * Callback contract for recording a future's received response on a span event, with separate
 * entries for errors and results.
 */
package com.navercorp.pinpoint.plugin.dubbo.version.recorder;

import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;

public interface FutureDoReceivedTraceRecorder {
  void recordError(SpanEventRecorder spanEventRecorder, Object[] args);


  void recordResult(SpanEventRecorder spanEventRecorder, Object result, Object[] args);
}
