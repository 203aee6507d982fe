/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): base of a plug-in's metric process, woven as an
 * interceptor on the method it measures. On a target of its field type (isTargetInstanceof) it keeps a collector on
 * the target through the subclass's field accessor, made by createIntelligencerField on the target's first call, and
 * counts each call there under getMetricName(target, getMethodName(args)), with the time it took and whether it threw.
 */
package com.navercorp.pinpoint.bootstrap.context.metric;

import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.bootstrap.interceptor.AroundInterceptor;

import java.util.ArrayDeque;
import java.util.Deque;

public abstract class MetricStatIntelligencerProcess<T> implements AroundInterceptor {

    protected final TraceContext traceContext;
    private final ThreadLocal<Deque<Long>> starts = ThreadLocal.withInitial(ArrayDeque::new);

    protected MetricStatIntelligencerProcess(TraceContext traceContext) {
        this.traceContext = traceContext;
    }

    public abstract boolean isTargetInstanceof(Object target);

    protected abstract String getMethodName(Object[] args);

    protected abstract String getMetricName(T target, String method);

    protected abstract T createIntelligencerField(Object target);

    protected abstract T getIntelligencerField(T target);

    protected abstract void setIntelligencerField(T target, T intelligencerField);

    @Override
    public void before(Object target, Object[] args) {
        if (isTargetInstanceof(target)) {
            starts.get().push(System.nanoTime());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void after(Object target, Object[] args, Object result, Throwable throwable) {
        Deque<Long> started = starts.get();
        if (!isTargetInstanceof(target) || started.isEmpty()) {
            return;
        }
        long elapsed = System.nanoTime() - started.pop();
        T field = (T) target;
        T intelligencer = getIntelligencerField(field);
        if (intelligencer == null) {
            synchronized (MetricStatIntelligencerProcess.class) {
                intelligencer = getIntelligencerField(field);
                if (intelligencer == null) {
                    intelligencer = createIntelligencerField(target);
                    setIntelligencerField(field, intelligencer);
                }
            }
        }
        ((MetricStatIntelligencer) intelligencer).record(getMetricName(field, getMethodName(args)), elapsed, throwable != null);
    }
}
