/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the tracing entry point handed to interceptors.
 * Traces are bound to the current thread.
 */
package com.navercorp.pinpoint.bootstrap.context;

import com.alibaba.apm.common.k8s.K8SMetadata;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayContext;
import com.navercorp.pinpoint.bootstrap.context.transaction.IMappingRegistry;
import com.navercorp.pinpoint.bootstrap.recorder.RecorderContext;

import java.util.Set;

public interface TraceContext {

    /** the sampled trace bound to this thread, or null */
    Trace currentTraceObject();

    /** the trace bound to this thread, sampled or not, or null */
    Trace currentRawTraceObject();

    /** a new sampled root trace bound to this thread (null when one is already bound) */
    Trace newTraceObject();

    Trace newTraceObject(String txType, String srcResourceId);

    /** a trace bound to this thread that continues the given ids */
    Trace continueTraceObject(TraceId traceId);

    Trace continueTraceObject(Trace trace);

    /** an unsampled trace bound to this thread */
    Trace disableSampling();

    /** unbinds the thread's trace and returns it */
    Trace removeTraceObject();

    boolean bindTrace(Trace trace);

    void clearTrace();

    TraceId createTraceId(String transactionId, long parentSpanId, long spanId, short flags);

    TraceId createTraceId(String transactionId, long parentSpanId, long spanId, short flags, String txType,
                          String srcResourceId, boolean callChain, boolean suppressCallChain);

    TraceId createTraceId(String traceId, String rpcId, String rootApp, String userData, long parentSpanId, long spanId,
                          short flags, boolean sampled);

    int cacheApi(MethodDescriptor methodDescriptor);

    String getApplicationName();

    String getAgentId();

    short getServerTypeCode();

    String getProjectID();

    String getMonitoringGroup();

    Set<String> getTechnologies();

    boolean tryLokiAcquire();

    ProfilerConfig getProfilerConfig();

    ReplayContext getReplayContext();

    RecorderContext getRecorderContext();

    ServerMetaDataHolder getServerMetaDataHolder();

    IMappingRegistry getMappingRegistry();

    IDiscoverySenderLastMile getDiscoverySenderLastMile();

    ParsingResult parseSql(DatabaseInfo databaseInfo, String sql);

    /** the Kubernetes metadata of this process */
    K8SMetadata getK8SMetadata();
}
