/*
 * Tracks the tasks of one command with atomic counters and completes a future once the completed
 * count reaches the task count. Workers call incStartedRun, incFail and incComplete, and fail
 * records an exception. The first future(n) call with n greater than 0 fixes the task count.
 * Completion happens either inside that call, if enough tasks have already finished, or later in
 * incComplete. The result carries the task, started, completed and failed counts and the recorded
 * exception.
 */
package com.navercorp.pinpoint.yittrace.task;

import com.navercorp.pinpoint.yittrace.task.result.CompleteResult;
import com.navercorp.pinpoint.yittrace.task.result.FinishResult;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class CompletableCounter {
    private final CommandContext command;
    private final AtomicInteger completeCounter = new AtomicInteger();
    private final AtomicInteger startedRunCounter = new AtomicInteger();
    private final AtomicInteger failCounter = new AtomicInteger();
    /**
     * Holds only the most recent exception passed to fail.
     */
    private final AtomicReference<Exception> ex = new AtomicReference<>();
    /**
     * Null until future(n) is called with n > 0. compareAndSet keeps only the first such count.
     */
    private final AtomicReference<Integer> taskCount = new AtomicReference<>();
    private volatile CompletableFuture<FinishResult> future;

    public CompletableCounter(CommandContext command) {
        this.command = command;
    }

    public CommandContext getCommand() {
        return command;
    }

    public void incComplete() {
        int completeCount = completeCounter.incrementAndGet();
        tryCompleteFuture(completeCount);
    }

    private void tryCompleteFuture(int completeCount) {
        // Example: with taskCount 3, the third incComplete gives 3 <= 3 and completes the future.
        // While the count or the future is still unset, nothing happens.
        if (taskCount.get() != null && taskCount.get() <= completeCount) {
            if (future != null && !future.isDone()) {
                future.complete(new CompleteResult(command, taskCount.get(), startedRunCounter.get(), completeCount, failCounter.get(), ex.get()));
            }
        }
    }

    public CompletableFuture<FinishResult> future(int taskCount) {
        // A count of 0 or less returns a new future that is already completed with zero counts,
        // plus either the recorded exception or a new RuntimeException. The task count stays
        // unset.
        if (taskCount <= 0) {
            future = new CompletableFuture<>();
            future.complete(new CompleteResult(command, 0, 0, 0, 0, ex.get() != null ? ex.get() : new RuntimeException("taskCount must >0")));
            return future;
        }

        boolean set = this.taskCount.compareAndSet(null, taskCount);
        if (set) {
            future = new CompletableFuture<>();
            // Covers completions that arrived before the count was known. Example: two incComplete
            // calls followed by future(2) complete at once.
            tryCompleteFuture(completeCounter.get());
        }

        // A later call with another positive count returns the existing future and leaves the
        // count unchanged.
        return future;
    }

    /**
     * Counting a failure does not check for completion; only incComplete does.
     */
    public void incFail() {
        failCounter.incrementAndGet();
    }

    public void fail(Exception ex) {
        this.ex.set(ex);
    }

    public void incStartedRun() {
        startedRunCounter.incrementAndGet();
    }
}
