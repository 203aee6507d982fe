/*
 * Stand-in: part of a small working replacement of the SchedulerX 2 job worker (com.alibaba.schedulerx is not on
 * Maven Central). Runs job runs on one single-thread executor per job instance.
 */
package com.alibaba.schedulerx.worker.container;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadContainerPool {

    private final Map<Long, ThreadPoolExecutor> threadPoolMap = new ConcurrentHashMap<>();

    public Future<?> submit(ThreadContainer container) {
        ThreadPoolExecutor executor = threadPoolMap.computeIfAbsent(container.getContext().getJobInstanceId(),
                id -> new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>()));
        return executor.submit(container);
    }

    /** ends the executor of a finished job instance */
    public void destroy(long jobInstanceId) {
        ThreadPoolExecutor executor = threadPoolMap.remove(jobInstanceId);
        if (executor != null) {
            executor.shutdown();
        }
    }
}
