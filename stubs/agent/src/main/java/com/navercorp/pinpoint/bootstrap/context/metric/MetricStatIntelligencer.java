/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the metric kept for one API (for 018 one
 * invoked interface): its kind, the service side it is kept for and its tags, and per metric name ("iface:method")
 * the calls counted, those that threw, and for a Timer their time. Every one made is listed by all(); at exit each
 * prints one line, "METRIC ...", on stderr.
 */
package com.navercorp.pinpoint.bootstrap.context.metric;

import com.navercorp.pinpoint.common.stat.MetricType;
import com.navercorp.pinpoint.common.stat.ServiceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class MetricStatIntelligencer implements MetricStatIntelligencerField {

    private static final List<MetricStatIntelligencer> ALL = new ArrayList<>();

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            for (MetricStatIntelligencer intelligencer : all()) {
                System.err.println("METRIC " + intelligencer);
            }
        }, "metric-report"));
    }

    private final MetricType metricType;
    private final ServiceType serviceType;
    private final String apiName;
    private String[] tags = new String[0];
    /** per metric name: calls, calls that threw, nanoseconds taken (Timer only) */
    private final Map<String, AtomicLong[]> stats = new ConcurrentHashMap<>();

    public MetricStatIntelligencer(MetricType metricType, ServiceType serviceType, String apiName) {
        this.metricType = metricType;
        this.serviceType = serviceType;
        this.apiName = apiName;
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    public void setTags(String[] tags) {
        this.tags = tags == null ? new String[0] : tags.clone();
    }

    /** counts one call of the metric, with the time it took and whether it threw */
    void record(String metricName, long elapsedNanos, boolean failed) {
        AtomicLong[] stat = stats.computeIfAbsent(metricName, name -> new AtomicLong[]{new AtomicLong(), new AtomicLong(), new AtomicLong()});
        stat[0].incrementAndGet();
        if (failed) {
            stat[1].incrementAndGet();
        }
        if (metricType == MetricType.Timer) {
            stat[2].addAndGet(elapsedNanos);
        }
    }

    public static List<MetricStatIntelligencer> all() {
        synchronized (ALL) {
            return new ArrayList<>(ALL);
        }
    }

    public String getApiName() {
        return apiName;
    }

    public String[] getTags() {
        return tags.clone();
    }

    /** calls counted under the metric name */
    public long getCount(String metricName) {
        AtomicLong[] stat = stats.get(metricName);
        return stat == null ? 0 : stat[0].get();
    }

    /** nanoseconds the calls under the metric name took (a Timer; 0 for a Counter) */
    public long getTotalNanos(String metricName) {
        AtomicLong[] stat = stats.get(metricName);
        return stat == null ? 0 : stat[2].get();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(metricType).append(' ').append(serviceType).append(' ').append(apiName).append(' ').append(Arrays.toString(tags));
        for (Map.Entry<String, AtomicLong[]> e : stats.entrySet()) {
            AtomicLong[] stat = e.getValue();
            sb.append(' ').append(e.getKey()).append("={count=").append(stat[0]).append(", errors=").append(stat[1]);
            if (metricType == MetricType.Timer) {
                sb.append(", ms=").append(stat[2].get() / 1_000_000);
            }
            sb.append('}');
        }
        return sb.toString();
    }
}
