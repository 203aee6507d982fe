/*
 * A Future that is complete from creation and holds either a replayed result or a RuntimeException
 * to throw. It wraps the return value of a single call, and the other replay futures delegate to
 * it.
 */
package com.navercorp.pinpoint.plugin.arcus.record;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * 封装回放结果, 用于arcus 请求
 * 主要封装单一方法返回值
 *
 */
public class ReplayFuture<T> implements Future<T> {
    private static final FutureFactory REPLAY_FUTURE_FACTORY = FutureFactory.getINSTANCE();

    /**
     * cancel only sets this flag; it has no effect on get.
     */
    private boolean cancelled = false;
    private RuntimeException exception;
    protected T result;

    public ReplayFuture(RuntimeException exception, T result) {
        this.exception = exception;
        this.result = result;
    }

    @Override
    public boolean cancel(boolean ign) {
        cancelled = true;
        return true;
    }

    @Override
    public T get() {
        if (exception != null) {
            throw exception;
        }
        return result;
    }

    @Override
    public T get(long duration, TimeUnit units) {
        if (exception != null) {
            throw exception;
        }
        return result;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isDone() {
        // A replay result exists from construction, so the future is always done, even after
        // cancel.
        return true;
    }
}
