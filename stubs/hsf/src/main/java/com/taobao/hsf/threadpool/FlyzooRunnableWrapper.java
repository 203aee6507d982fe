/*
 * Stand-in: part of a small working replacement of the HSF RPC framework (com.taobao.hsf is not on Maven Central).
 * The Runnable HSF hands to its pools: it wraps the task to run.
 */
package com.taobao.hsf.threadpool;

public class FlyzooRunnableWrapper implements Runnable {

    private final Runnable runnable;

    public FlyzooRunnableWrapper(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
