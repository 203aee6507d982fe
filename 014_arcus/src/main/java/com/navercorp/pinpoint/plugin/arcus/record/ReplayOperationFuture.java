/*
 * An OperationFuture subclass that answers every result and state query from a completed
 * ReplayFuture, so callers expecting the client's OperationFuture get replayed data. createOne
 * allocates it without running OperationFuture's constructor and then attaches the ReplayFuture.
 */
package com.navercorp.pinpoint.plugin.arcus.record;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.spy.memcached.internal.OperationFuture;
import net.spy.memcached.ops.Operation;

/**
 * 除set方法外, 其它都改写成回放结果返回
 */
public class ReplayOperationFuture<T> extends OperationFuture<T> {

    private static final FutureFactory REPLAY_FUTURE_FACTORY = FutureFactory.getINSTANCE();

    /**
     * The only state the overrides below read; it is null if the object came from allocation but
     * was never assigned.
     */
    private ReplayFuture<T> replayFuture;

    public ReplayOperationFuture(CountDownLatch l, long opTimeout, ReplayFuture<T> replayFuture) {
        super(l, opTimeout);
        this.replayFuture = replayFuture;
    }

    /**
     * Needs FutureFactory.getINSTANCE to be non-null; the constructor is bypassed, so the latch
     * and timeout fields of OperationFuture stay at their defaults.
     */
    public static <T> OperationFuture<T> createOne(ReplayFuture<T> replayFuture) throws InstantiationException {
        final ReplayOperationFuture operationFuture = REPLAY_FUTURE_FACTORY.create(ReplayOperationFuture.class);
        operationFuture.replayFuture = replayFuture;
        return operationFuture;
    }

    /**
     * Ignored, so the client cannot overwrite the replayed result or its operation.
     */
    @Override
    public void set(T o) {
        // do nothing
    }

    @Override
    public void setOperation(Operation to) {
        // do nothing
    }

    @Override
    public boolean cancel(boolean ign) {
        // Only the flag on the wrapped ReplayFuture changes; get still returns the recorded
        // result.
        return replayFuture.cancel(ign);
    }

    @Override
    public boolean isCancelled() {
        return replayFuture.isCancelled();
    }

    @Override
    public boolean isDone() {
        return replayFuture.isDone();
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        return replayFuture.get();
    }

    @Override
    public T get(long duration, TimeUnit units) throws InterruptedException, TimeoutException, ExecutionException {
        // Returns immediately regardless of the timeout, as the wrapped future is already
        // complete.
        return replayFuture.get(duration, units);
    }
}
