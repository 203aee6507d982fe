/*
 * Stand-in: part of a small working replacement of the HSF RPC framework (com.taobao.hsf is not on Maven Central).
 * Pools by id: a "default" pool, and one pool for each service given its own with allocate().
 */
package com.taobao.hsf.executor;

import com.taobao.hsf.threadpool.ExecutorManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DynamicExecutorManager implements ExecutorManager {

    public static final String DEFAULT = "default";

    private final RefHolder refHolder = new RefHolder();

    public DynamicExecutorManager(int corePoolSize, int maxPoolSize) {
        allocate(DEFAULT, corePoolSize, maxPoolSize);
    }

    public void allocate(String id, int corePoolSize, int maxPoolSize) {
        refHolder.id2ExecutorMap.put(id, new ThreadPoolExecutor(corePoolSize, maxPoolSize, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>()));
    }

    @Override
    public ThreadPoolExecutor getExecutor(String serviceUniqueName) {
        ThreadPoolExecutor executor = refHolder.id2ExecutorMap.get(serviceUniqueName);
        return executor != null ? executor : refHolder.id2ExecutorMap.get(DEFAULT);
    }

    @Override
    public void shutdown() {
        for (ThreadPoolExecutor executor : refHolder.id2ExecutorMap.values()) {
            executor.shutdownNow();
        }
    }

    private static class RefHolder {
        private final Map<String, ThreadPoolExecutor> id2ExecutorMap = new ConcurrentHashMap<>();
    }
}
