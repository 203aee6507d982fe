/*
 * Traces each intercepted Guava cache lookup as one span event. before opens a trace block tagged
 * with the GUAVA service type and enters a shared cache scope. after leaves that scope and hands
 * the arguments and result to GuavaMethodInfoManager for recording. It then records the API, any
 * exception and a CACHE_EXIST value describing the result, and closes the block. Both halves do
 * nothing when no trace is active on the current thread.
 */
package com.navercorp.pinpoint.plugin.guava.interceptor;

import com.google.common.collect.ImmutableMap;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;
import com.navercorp.pinpoint.bootstrap.logging.PLogger;
import com.navercorp.pinpoint.bootstrap.logging.PLoggerFactory;
import com.navercorp.pinpoint.bootstrap.recorder.RecordFilter;
import com.navercorp.pinpoint.bootstrap.recorder.RecordPackageFilter;
import com.navercorp.pinpoint.bootstrap.recorder.YitCommonRecorder;
import com.navercorp.pinpoint.plugin.guava.GuavaConstants;
import com.navercorp.pinpoint.plugin.guava.manager.GuavaMethodInfoManager;

public class CacheGetValueInterceptor implements AroundInterceptor{

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());
    private final boolean isDebug = logger.isDebugEnabled();

    private final MethodDescriptor descriptor;
    private final TraceContext traceContext;
    private final RecordFilter recordFilter;

    public CacheGetValueInterceptor(TraceContext traceContext,MethodDescriptor methodDescriptor) {
        this.descriptor = methodDescriptor;
        this.traceContext = traceContext;
        // Built once per interceptor instance and passed to every GuavaMethodInfoManager.record
        // call.
        this.recordFilter = RecordPackageFilter.build(traceContext.getRecorderContext());
    }

    @Override
    public void before(Object target,Object[] args){
        if(isDebug){
            logger.beforeInterceptor(target,args);
        }
        Trace trace = traceContext.currentTraceObject();
        // The same null check in after keeps traceBlockEnd from running without a matching
        // traceBlockBegin.
        if(trace == null){
            return;
        }
        SpanEventRecorder recorder = trace.traceBlockBegin();
        recorder.recordServiceType(GuavaConstants.GUAVA);
        // Entered here and left in after, so the pair brackets the underlying cache call.
        YitCommonRecorder.addYitCommonCacheScope(trace);
    }

    @Override
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        if(isDebug){
            logger.afterInterceptor(target,args);
        }
        Trace trace = traceContext.currentTraceObject();
        if(trace == null){
            return;
        }
        // Left before recording, which matches the enter made in before.
        YitCommonRecorder.leaveYitCommonCacheScope(trace);

        yittraceRecord(args,result,throwable);
        // The finally closes the block opened in before even if recording throws, keeping begin
        // and end balanced on the trace.
        try{
            SpanEventRecorder recorder = trace.currentSpanEventRecorder();
            recorder.recordApi(descriptor);
            recorder.recordException(throwable);
            // Classifies the result. Null records null. An ImmutableMap from getAllPresent records
            // empty, or its entry count (three hits records 3). Any other value records exist.
            if(result == null){
                recorder.recordAttribute(GuavaConstants.CACHE_EXIST, GuavaConstants.CACHE_NUll_VALUE);
            }else if (result instanceof ImmutableMap){
                ImmutableMap map = (ImmutableMap) result;
                if(map.isEmpty()){
                    recorder.recordAttribute(GuavaConstants.CACHE_EXIST, GuavaConstants.CACHE_EMPTY_VALUE);
                }else {
                    recorder.recordAttribute(GuavaConstants.CACHE_EXIST, map.size());
                }
            }else {
                recorder.recordAttribute(GuavaConstants.CACHE_EXIST, GuavaConstants.CACHE_EXIST_VALUE);
            }
        }finally {
            trace.traceBlockEnd();
        }
    }

    private void yittraceRecord(Object[] args,Object result,Throwable throwable){
        GuavaMethodInfoManager.record(traceContext,recordFilter,descriptor,args,result,throwable);
    }
}
