/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the record of a span or of one span event
 * (depth > 0). It keeps everything a plug-in records; the getters let a test read it, toString() prints it.
 */
package com.navercorp.pinpoint.profiler.stub;

import com.navercorp.pinpoint.bootstrap.context.AsyncContext;
import com.navercorp.pinpoint.bootstrap.context.MethodDescriptor;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.SpanRecorder;
import com.navercorp.pinpoint.bootstrap.context.replay.ReplayCallContext;
import com.navercorp.pinpoint.bootstrap.recorder.ResultRecorder;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.common.trace.ServiceType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class Frame implements SpanRecorder, SpanEventRecorder {

    private static final AtomicInteger ASYNC_IDS = new AtomicInteger();

    private final DefaultTrace trace;
    private final int depth;
    private final long startTime = System.currentTimeMillis();
    private long endTime;
    private final Map<String, Object> fields = new LinkedHashMap<>();
    private final Map<String, Object> attributes = new LinkedHashMap<>();
    private final Map<String, Object> internal = new LinkedHashMap<>();

    Frame(DefaultTrace trace, int depth) {
        this.trace = trace;
        this.depth = depth;
    }

    void end() {
        endTime = System.currentTimeMillis();
    }

    private synchronized void put(String name, Object value) {
        fields.put(name, value);
    }

    private synchronized void add(String name, String key, Object value) {
        @SuppressWarnings("unchecked")
        Map<String, Object> map = (Map<String, Object>) fields.computeIfAbsent(name, k -> new LinkedHashMap<>());
        map.put(key, value);
    }

    public long getElapsed() {
        return endTime == 0 ? -1 : endTime - startTime;
    }

    public synchronized Object get(String name) {
        return fields.get(name);
    }

    public ServiceType getServiceType() {
        return (ServiceType) get("serviceType");
    }

    public MethodDescriptor getApi() {
        return (MethodDescriptor) get("api");
    }

    public String getEndPoint() {
        return (String) get("endPoint");
    }

    public String getDestinationId() {
        return (String) get("destinationId");
    }

    public String getRemoteAddress() {
        return (String) get("remoteAddress");
    }

    public String getRpcName() {
        return (String) get("rpcName");
    }

    public Throwable getException() {
        return (Throwable) get("exception");
    }

    /** the attributes by annotation key name */
    public synchronized Map<String, Object> getAttributes() {
        return new LinkedHashMap<>(attributes);
    }

    @Override
    public void recordServiceType(ServiceType serviceType) {
        put("serviceType", serviceType);
    }

    @Override
    public void recordApi(MethodDescriptor methodDescriptor) {
        put("api", methodDescriptor);
    }

    @Override
    public void recordApi(MethodDescriptor methodDescriptor, Object[] args) {
        recordApi(methodDescriptor);
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                synchronized (this) {
                    attributes.put("args[" + i + "]", String.valueOf(args[i]));
                }
            }
        }
    }

    @Override
    public void recordException(Throwable throwable) {
        recordException(true, throwable);
    }

    @Override
    public void recordException(boolean markError, Throwable throwable) {
        if (throwable != null) {
            put("exception", throwable);
            if (markError) {
                recordError();
            }
        }
    }

    @Override
    public void recordError() {
        put("error", Boolean.TRUE);
    }

    @Override
    public synchronized void recordAttribute(AnnotationKey key, String value) {
        attributes.put(key.getName(), value);
    }

    @Override
    public synchronized void recordAttribute(AnnotationKey key, int value) {
        attributes.put(key.getName(), value);
    }

    @Override
    public synchronized void recordAttribute(AnnotationKey key, long value) {
        attributes.put(key.getName(), value);
    }

    @Override
    public synchronized void recordAttribute(AnnotationKey key, boolean value) {
        attributes.put(key.getName(), value);
    }

    @Override
    public synchronized void recordAttribute(AnnotationKey key, Object value) {
        attributes.put(key.getName(), value);
    }

    @Override
    public void recordEndPoint(String endPoint) {
        put("endPoint", endPoint);
    }

    @Override
    public void recordRemoteAddress(String remoteAddress) {
        put("remoteAddress", remoteAddress);
    }

    @Override
    public void recordRpcName(String rpcName) {
        put("rpcName", rpcName);
    }

    @Override
    public void recordStatus(boolean success) {
        put("status", success);
    }

    @Override
    public void recordErrorCode(String errorCode) {
        put("errorCode", errorCode);
    }

    /**
     * The raw SQL text is stored as is in this stub, whereas Pinpoint's recorder parses it first
     * and records the resulting SQL id and bind values.
     */
    @Override
    public void recordSqlInfo(String sql) {
        put("sql", sql);
    }

    @Override
    public void addTag(String key, String value) {
        add("tags", key, value);
    }

    @Override
    public void addMetricTag(int code, String key, String value) {
        add("metricTags", code + "." + key, value);
    }

    @Override
    public void addMetricTag(int code, String key, List<String> values) {
        add("metricTags", code + "." + key, new ArrayList<>(values));
    }

    @Override
    public void addMetricValue(int code, String key, long value) {
        add("metricValues", code + "." + key, value);
    }

    @Override
    public void addEvent(String name, Object event) {
        add("events", name, String.valueOf(event));
    }

    @Override
    public synchronized Object getInternalAttribute(String key) {
        return internal.get(key);
    }

    @Override
    public synchronized void setInternalAttribute(String key, Object value) {
        internal.put(key, value);
    }

    @Override
    public boolean isRoot() {
        return trace.getTraceId().isRoot();
    }

    @Override
    public void recordAcceptorHost(String host) {
        put("acceptorHost", host);
    }

    @Override
    public void recordParentApplication(String parentApplicationName) {
        put("parentApplication", parentApplicationName);
    }

    @Override
    public void recordParentApplication(String parentApplicationName, short parentApplicationType) {
        put("parentApplication", parentApplicationName);
        put("parentApplicationType", parentApplicationType);
    }

    @Override
    public void recordParentRpcName(String parentRpcName) {
        put("parentRpcName", parentRpcName);
    }

    @Override
    public void recordConvergenceRpcName(String rpcName) {
        put("convergenceRpcName", rpcName);
    }

    @Override
    public ResultRecorder getResultRecorder() {
        return ResultRecorder.of(this);
    }

    @Override
    public void setReplayCallContext(ReplayCallContext replayCallContext) {
        getResultRecorder().setReplayCallContext(replayCallContext);
    }

    @Override
    public void recordDestinationId(String destinationId) {
        put("destinationId", destinationId);
    }

    @Override
    public void recordNextSpanId(long nextSpanId) {
        put("nextSpanId", nextSpanId);
    }

    @Override
    public AsyncContext recordNextAsyncContext() {
        int asyncId = ASYNC_IDS.incrementAndGet();
        put("nextAsyncId", asyncId);
        return new DefaultAsyncContext(trace.getContext(), trace.getTraceId(), asyncId);
    }

    /**
     * The flag is ignored in this stub, so the context returned is always the plain one, whereas
     * Pinpoint returns a stateful async context when asyncStateSupport is true.
     */
    @Override
    public AsyncContext recordNextAsyncContext(boolean asyncStateSupport) {
        return recordNextAsyncContext();
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder("{");
        sb.append(depth == 0 ? "\"span\":true" : "\"depth\":" + depth);
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            sb.append(", \"").append(e.getKey()).append("\":").append(json(e.getValue()));
        }
        if (!attributes.isEmpty()) {
            sb.append(", \"attributes\":").append(json(attributes));
        }
        return sb.append(", \"elapsed\":").append(getElapsed()).append('}').toString();
    }

    private static String json(Object v) {
        if (v instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sb.length() > 1 ? ", " : "").append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (v instanceof Number || v instanceof Boolean || v == null) {
            return String.valueOf(v);
        }
        if (v instanceof ServiceType) {
            v = ((ServiceType) v).getName();
        } else if (v instanceof MethodDescriptor) {
            v = ((MethodDescriptor) v).getApiDescriptor();
        }
        return "\"" + String.valueOf(v).replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
