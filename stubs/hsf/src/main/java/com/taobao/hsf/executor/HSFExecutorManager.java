/*
 * Stand-in: part of a small working replacement of the HSF RPC framework (com.taobao.hsf is not on Maven Central).
 * Runs provider work on the pools of its ExecutorManager, each task wrapped in a FlyzooRunnableWrapper.
 */
package com.taobao.hsf.executor;

import com.taobao.hsf.threadpool.ExecutorManager;
import com.taobao.hsf.threadpool.FlyzooRunnableWrapper;

public class HSFExecutorManager {

    private final ExecutorManager executorManager;

    public HSFExecutorManager(ExecutorManager executorManager) {
        this.executorManager = executorManager;
    }

    public void execute(String serviceUniqueName, Runnable task) {
        executorManager.getExecutor(serviceUniqueName).execute(new FlyzooRunnableWrapper(task));
    }

    public void shutdown() {
        executorManager.shutdown();
    }
}
