/*
 * Turns each run of a Spring scheduled method into a traced span. createTrace builds an rpc name
 * from the target object's class and method name, then asks the trace reader for a trace using a
 * request that has no headers. Before the call, the span is marked with the SPRING_SCHEDULED
 * service type and the same rpc name. After the call, the method descriptor and any thrown
 * exception are recorded.
 */
package com.navercorp.pinpoint.plugin.scheduled.interceptor;

import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.SpanSimpleAroundInterceptor;
import com.navercorp.pinpoint.bootstrap.plugin.RequestTrace;
import com.navercorp.pinpoint.bootstrap.plugin.arms.RequestTraceProxy;
import com.navercorp.pinpoint.bootstrap.plugin.request.RequestTraceReader;
import com.navercorp.pinpoint.common.arms.constants.ServiceTypeConstants;

import java.lang.reflect.Method;
import java.util.Enumeration;

import org.springframework.scheduling.support.ScheduledMethodRunnable;

public class ScheduledMethodRunnableRunInterceptor extends SpanSimpleAroundInterceptor {

  /**
   * Used as the rpc name when the intercepted object is not a ScheduledMethodRunnable.
   */
  private static String DEFAULT_RPC_NAME = "UNKNOWN";

  private RequestTraceReader requestTraceReader;

  public ScheduledMethodRunnableRunInterceptor(TraceContext traceContext, MethodDescriptor descriptor) {
    super(traceContext, descriptor, ScheduledMethodRunnableRunInterceptor.class);
    this.requestTraceReader = new RequestTraceReader(traceContext);
  }

  @Override
  protected Trace createTrace(Object target, Object args[]) {

    String rpcName = DEFAULT_RPC_NAME;
    if (target instanceof ScheduledMethodRunnable) {
      Object object = ((ScheduledMethodRunnable)target).getTarget();
      Method method = ((ScheduledMethodRunnable)target).getMethod();
      // For a bean of class com.example.Jobs whose scheduled method is cleanup, this gives
      // com.example.Jobs.cleanup.
      rpcName = object.getClass().getName() + "." + method.getName();
    }
    
    // scheduled runs carry no incoming headers, so the trace always starts fresh
    final RequestTraceProxy request = new RequestTraceProxy(new RequestTrace() {
      // Header writes are discarded, because nothing is sent on from a scheduled run.
      @Override
      public void setHeader(String name, String value) {
      }
	
      @Override
      public Enumeration getHeaderNames() {
	return null;
      }
	
      @Override
      public String getHeader(String name) {
	return null;
      }
    });
    
    // The reader decides from the empty request and the rpc name what kind of trace to start. The
    // result may be null, in which case the base interceptor records nothing.
    return requestTraceReader.read(rpcName, request);
  }

  @Override
  protected void doInAfterTrace(SpanRecorder recorder, Object target, Object[] args, Object result, Throwable throwable) {
    recorder.recordApi(methodDescriptor);
    
    // The exception is recorded only when run threw one. The span is closed after this step either
    // way.
    if (throwable != null) {
      recorder.recordException(throwable);
    }
  }

  @Override
  protected void doInBeforeTrace(SpanRecorder recorder, Object target, Object[] args) {
    recorder.recordServiceType(ServiceTypeConstants.SPRING_SCHEDULED);
    
    // The name is worked out again in the same way as in createTrace, so the span's rpc name
    // matches the name passed to the trace reader.
    String rpcName = DEFAULT_RPC_NAME;
    if (target instanceof ScheduledMethodRunnable) {
      Object object = ((ScheduledMethodRunnable)target).getTarget();
      Method method = ((ScheduledMethodRunnable)target).getMethod();
      rpcName = object.getClass().getName() + "." + method.getName();
    }
    
    recorder.recordRpcName(rpcName);
  }
}
