/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): the call statistics the outlier ejection judges providers by.
 * The real agent computes them from its traces; here the plug-in's metrics filters record each call (record /
 * Dubbo27xMetrics), kept for the last ten minutes, and query() sums the calls of the rpc type's outlier time window,
 * per method and for all methods ("*").
 */
package com.navercorp.pinpoint.bootstrap.microservice.outlier;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ServiceQuality {

    static final String SUCCESS = "success";
    static final String ERROR = "error";
    static final String BIZ_ERROR = "biz_err";
    private static final long KEEP_MS = 10 * 60 * 1000L;
    private static final Map<String, Deque<long[]>> CALLS = new ConcurrentHashMap<String, Deque<long[]>>();
    private static final Map<String, Map<Integer, String>> METHODS = new ConcurrentHashMap<String, Map<Integer, String>>();

    private ServiceQuality() {
    }

    /** notes one call of method (may be null) at endpoint "ip:port" with result success, error or biz_err */
    public static void record(String endpoint, String rpcType, String method, String result) {
        String key = rpcType + "|" + endpoint;
        Deque<long[]> calls = CALLS.computeIfAbsent(key, k -> new ArrayDeque<long[]>());
        Map<Integer, String> methods = METHODS.computeIfAbsent(key, k -> new ConcurrentHashMap<Integer, String>());
        String name = method == null ? "*" : method;
        methods.put(name.hashCode(), name);
        long now = System.currentTimeMillis();
        long kind = ERROR.equals(result) ? 1 : BIZ_ERROR.equals(result) ? 2 : 0;
        synchronized (calls) {
            calls.addLast(new long[]{now, name.hashCode(), kind});
            while (!calls.isEmpty() && calls.peekFirst()[0] < now - KEEP_MS) {
                calls.removeFirst();
            }
        }
    }

    public static Map<String, StatisticsData> query(String endpoint, String rpcType) {
        Map<String, StatisticsData> result = new HashMap<String, StatisticsData>();
        String key = rpcType + "|" + endpoint;
        Deque<long[]> calls = CALLS.get(key);
        if (calls == null) {
            return result;
        }
        long from = System.currentTimeMillis() - OutlierConfig.newInstance(rpcType).getTimeWindowInSeconds() * 1000L;
        Map<String, long[]> sums = new HashMap<String, long[]>();
        Map<Integer, String> methods = METHODS.get(key);
        synchronized (calls) {
            for (Iterator<long[]> i = calls.descendingIterator(); i.hasNext(); ) {
                long[] call = i.next();
                if (call[0] < from) {
                    break;
                }
                add(sums, "*", call);
                String method = methods.get((int) call[1]);
                if (method != null && !"*".equals(method)) {
                    add(sums, method, call);
                }
            }
        }
        for (Map.Entry<String, long[]> entry : sums.entrySet()) {
            long[] s = entry.getValue();
            result.put(entry.getKey(), new StatisticsData(s[0], s[1], s[2], s[3]));
        }
        return result;
    }

    private static void add(Map<String, long[]> sums, String name, long[] call) {
        long[] s = sums.computeIfAbsent(name, k -> new long[4]);
        s[0] = Math.max(s[0], call[0]);
        s[1]++;
        if (call[2] == 1) {
            s[2]++;
        } else if (call[2] == 2) {
            s[3]++;
        }
    }
}
