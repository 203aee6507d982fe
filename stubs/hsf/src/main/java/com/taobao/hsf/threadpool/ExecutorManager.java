/*
 * Stand-in: part of a small working replacement of the HSF RPC framework (com.taobao.hsf is not on Maven Central).
 * Gives the thread pool that runs a service's requests.
 */
package com.taobao.hsf.threadpool;

import java.util.concurrent.ThreadPoolExecutor;

public interface ExecutorManager {

    ThreadPoolExecutor getExecutor(String serviceUniqueName);

    void shutdown();
}
