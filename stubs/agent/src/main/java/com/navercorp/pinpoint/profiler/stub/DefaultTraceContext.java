/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the TraceContext. A trace is bound to the
 * thread that made it. New root traces are sampled one in profiler.sampling.rate (default 1: all; 0: none).
 * Settings read: profiler.applicationName, profiler.agentId, profiler.projectId, profiler.monitoringGroup,
 * profiler.technologies (comma list), profiler.loki.permits.per.second (default 100), profiler.k8s.pod.uid.
 */
package com.navercorp.pinpoint.profiler.stub;

import com.alibaba.apm.common.k8s.K8SMetadata;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.context.DatabaseInfo;
import com.navercorp.pinpoint.bootstrap.context.IDiscoverySenderLastMile;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.ParsingResult;
import com.navercorp.pinpoint.bootstrap.context.ServerMetaDataHolder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.context.TraceId;
import com.navercorp.pinpoint.bootstrap.context.replay.DefaultReplayContext;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayContext;
import com.navercorp.pinpoint.bootstrap.context.transaction.IMappingRegistry;
import com.navercorp.pinpoint.bootstrap.recorder.RecorderContext;
import com.navercorp.pinpoint.common.trace.ServiceType;
import com.navercorp.pinpoint.profiler.context.DefaultDiscoverySenderLastMile;
import com.navercorp.pinpoint.profiler.context.DefaultMappingRegistry;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class DefaultTraceContext implements TraceContext {

    private final ProfilerConfig config;
    private final ThreadLocal<DefaultTrace> current = new ThreadLocal<>();
    private final AtomicLong transactions = new AtomicLong();
    private final long agentStartTime = System.currentTimeMillis();
    private final Map<String, Integer> apis = new ConcurrentHashMap<>();
    private final int samplingRate;
    private final int lokiPermits;
    private long lokiSecond;
    private int lokiUsed;
    private ReplayContext replayContext;
    private RecorderContext recorderContext;
    private final ServerMetaDataHolder serverMetaDataHolder = new ServerMetaDataHolder();
    private final IMappingRegistry mappingRegistry = new DefaultMappingRegistry();
    private final IDiscoverySenderLastMile discoverySenderLastMile = new DefaultDiscoverySenderLastMile();
    private final K8SMetadata k8SMetadata;

    public DefaultTraceContext(ProfilerConfig config) {
        this.config = config;
        this.samplingRate = config.readInt("profiler.sampling.rate", 1);
        this.lokiPermits = config.readInt("profiler.loki.permits.per.second", 100);
        this.k8SMetadata = K8SMetadata.of(config);
    }

    @Override
    public Trace currentTraceObject() {
        DefaultTrace trace = current.get();
        return trace != null && trace.canSampled() ? trace : null;
    }

    @Override
    public Trace currentRawTraceObject() {
        return current.get();
    }

    private boolean sample() {
        return samplingRate > 0 && transactions.get() % samplingRate == 0;
    }

    private Trace newTrace(String txType, boolean sampled) {
        if (current.get() != null) {
            return null;
        }
        String transactionId = getAgentId() + "^" + agentStartTime + "^" + transactions.getAndIncrement();
        DefaultTrace trace = new DefaultTrace(this, new DefaultTraceId(transactionId, DefaultTraceId.NULL_SPAN_ID,
                DefaultTraceId.newSpanId(), (short) 0, txType), sampled, 0);
        current.set(trace);
        return trace;
    }

    @Override
    public Trace newTraceObject() {
        return newTrace(null, sample());
    }

    @Override
    public Trace newTraceObject(String txType, String srcResourceId) {
        return newTrace(txType, sample());
    }

    @Override
    public Trace continueTraceObject(TraceId traceId) {
        if (current.get() != null) {
            return null;
        }
        DefaultTrace trace = new DefaultTrace(this, (DefaultTraceId) traceId, true, 0);
        current.set(trace);
        return trace;
    }

    @Override
    public Trace continueTraceObject(Trace trace) {
        return bindTrace(trace) ? trace : null;
    }

    @Override
    public Trace disableSampling() {
        return newTrace(null, false);
    }

    @Override
    public Trace removeTraceObject() {
        DefaultTrace trace = current.get();
        current.remove();
        return trace;
    }

    void unbind(DefaultTrace trace) {
        if (current.get() == trace) {
            current.remove();
        }
    }

    @Override
    public boolean bindTrace(Trace trace) {
        if (current.get() != null || !(trace instanceof DefaultTrace)) {
            return false;
        }
        current.set((DefaultTrace) trace);
        return true;
    }

    @Override
    public void clearTrace() {
        current.remove();
    }

    @Override
    public TraceId createTraceId(String transactionId, long parentSpanId, long spanId, short flags) {
        return new DefaultTraceId(transactionId, parentSpanId, spanId, flags, null);
    }

    @Override
    public TraceId createTraceId(String transactionId, long parentSpanId, long spanId, short flags, String txType,
                                 String srcResourceId, boolean callChain, boolean suppressCallChain) {
        return new DefaultTraceId(transactionId, parentSpanId, spanId, flags, txType);
    }

    @Override
    public TraceId createTraceId(String traceId, String rpcId, String rootApp, String userData, long parentSpanId,
                                 long spanId, short flags, boolean sampled) {
        return new DefaultTraceId(traceId, parentSpanId, spanId, flags, null);
    }

    /**
     * Ids are only counted here, one per distinct API descriptor string, from 1 upward, and
     * nothing is sent, whereas Pinpoint's context also sends the metadata of a newly cached API to
     * the collector.
     */
    @Override
    public int cacheApi(MethodDescriptor methodDescriptor) {
        return apis.computeIfAbsent(methodDescriptor.getApiDescriptor(), k -> apis.size() + 1);
    }

    @Override
    public String getApplicationName() {
        return config.getApplicationName();
    }

    @Override
    public String getAgentId() {
        return config.readString("profiler.agentId", "agent");
    }

    /** the start time in this agent's transaction ids */
    public long getAgentStartTime() {
        return agentStartTime;
    }

    /**
     * Always STAND_ALONE in this stub, whatever the settings say, whereas Pinpoint's context
     * reports the server type resolved for the running application.
     */
    @Override
    public short getServerTypeCode() {
        return ServiceType.STAND_ALONE.getCode();
    }

    @Override
    public String getProjectID() {
        return config.readString("profiler.projectId", "");
    }

    @Override
    public String getMonitoringGroup() {
        return config.readString("profiler.monitoringGroup", "");
    }

    @Override
    public Set<String> getTechnologies() {
        String value = config.readString("profiler.technologies", "");
        return value.isEmpty() ? Collections.emptySet() : new LinkedHashSet<>(Arrays.asList(value.split("\\s*,\\s*")));
    }

    /** takes one of the permits of the current second; false when they are used up */
    @Override
    public synchronized boolean tryLokiAcquire() {
        long second = System.currentTimeMillis() / 1000;
        if (second != lokiSecond) {
            lokiSecond = second;
            lokiUsed = 0;
        }
        if (lokiUsed >= lokiPermits) {
            return false;
        }
        lokiUsed++;
        return true;
    }

    @Override
    public ProfilerConfig getProfilerConfig() {
        return config;
    }

    @Override
    public synchronized ReplayContext getReplayContext() {
        if (replayContext == null) {
            replayContext = new DefaultReplayContext(config, getApplicationName());
        }
        return replayContext;
    }

    @Override
    public synchronized RecorderContext getRecorderContext() {
        if (recorderContext == null) {
            recorderContext = RecorderContext.getOrCreate(config);
        }
        return recorderContext;
    }

    @Override
    public ServerMetaDataHolder getServerMetaDataHolder() {
        return serverMetaDataHolder;
    }

    @Override
    public IMappingRegistry getMappingRegistry() {
        return mappingRegistry;
    }

    @Override
    public IDiscoverySenderLastMile getDiscoverySenderLastMile() {
        return discoverySenderLastMile;
    }

    /**
     * The SQL is passed through unchanged in this stub, whereas Pinpoint's context normalizes it,
     * replacing literals with placeholders that it keeps as bind values.
     */
    @Override
    public ParsingResult parseSql(DatabaseInfo databaseInfo, String sql) {
        return new ParsingResult(sql);
    }

    @Override
    public K8SMetadata getK8SMetadata() {
        return k8SMetadata;
    }
}
