/*
 * A GetFuture subclass that answers every result and state query from a completed ReplayFuture, so
 * code that expects the client's GetFuture class can consume replayed data. Instances come from
 * createOne, which skips GetFuture's constructor and then attaches the ReplayFuture.
 */
package com.navercorp.pinpoint.plugin.arcus.record;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.spy.memcached.internal.GetFuture;
import net.spy.memcached.ops.Operation;

/**
 * compatible GetFuture
 *
 */
public class GetReplayFuture extends GetFuture {

    /**
     * Shared factory used by createOne to allocate instances without a constructor call.
     */
    private static final FutureFactory REPLAY_FUTURE_FACTORY = FutureFactory.getINSTANCE();

    private ReplayFuture replayFuture;

    public GetReplayFuture(CountDownLatch l, long opTimeout, ReplayFuture replayFuture) {
        super(l, opTimeout);
        this.replayFuture = replayFuture;
    }

    /**
     * No latch or timeout is needed because the object is built without any constructor, so only
     * replayFuture is set, and every overridden method below reads only that field.
     */
    public static GetReplayFuture createOne(ReplayFuture replayFuture) throws InstantiationException {
        GetReplayFuture getReplayFuture = REPLAY_FUTURE_FACTORY.create(GetReplayFuture.class);
        getReplayFuture.replayFuture = replayFuture;
        return getReplayFuture;
    }


    /**
     * Ignored, so the client cannot replace the replayed result after creation.
     */
    @Override
    public void set(Future d) {
        // do nothing
    }

    @Override
    public void setOperation(Operation to) {
        // do nothing
    }

    @Override
    public Object get() throws InterruptedException, ExecutionException {
        // Returns at once with the recorded result, or throws the stored exception, without
        // waiting.
        return replayFuture.get();
    }

    @Override
    public boolean cancel(boolean ign) {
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
    public Object get(long duration, TimeUnit units) throws InterruptedException, TimeoutException, ExecutionException {
        return replayFuture.get(duration, units);
    }
}
