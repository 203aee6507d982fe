package com.navercorp.pinpoint.plugin.arcus.record;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.spy.memcached.internal.BulkFuture;

/**
 * Always complete: isTimeout is false and getSome, like get, returns the stored result or throws
 * the stored exception at once, without waiting.
 */
public class ReplayBulkFuture<T> extends ReplayFuture<T> implements BulkFuture<T> {

    public ReplayBulkFuture(RuntimeException exception, T result) {
        super(exception, result);
    }

    @Override
    public boolean isTimeout() {
        return false;
    }

    @Override
    public T getSome(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException {
        return get();
    }
}
