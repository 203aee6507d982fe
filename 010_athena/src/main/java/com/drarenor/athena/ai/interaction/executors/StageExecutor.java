/*
 * Runs a scene's GptTasks on a shared cached pool of daemon threads that carries the caller's
 * Spring Security context. executeStage returns at once and runs the added tasks in order on one
 * pool thread. A task may fan out through executeParallel on the same stage. The caller's IAM
 * token is read on its own thread and set on each pool thread around the work.
 */
package com.drarenor.athena.ai.interaction.executors;

import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.thread.ThreadUtil;

import com.drarenor.athena.ai.interaction.executors.task.GptTask;
import com.drarenor.athena.utils.CurThreadInfoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Function;

import org.springframework.security.concurrent.DelegatingSecurityContextExecutorService;

/**
 * Runs its tasks one after another in the background with the caller's login and IAM token; tasks run further tasks
 * latchSize at a time. Ends with onSuccess, or onError with the first failure.
 */
public class StageExecutor {
    private static final ExecutorService EXECUTOR = new DelegatingSecurityContextExecutorService(
            Executors.newCachedThreadPool(ThreadUtil.newNamedThreadFactory("gpt-stage-", true)));

    private final int latchSize;
    private final List<GptTask> tasks = new ArrayList<>();

    public StageExecutor(int latchSize) {
        // Zero or less becomes 1, so no batch is empty.
        this.latchSize = Math.max(1, latchSize);
    }

    public StageExecutor addTask(GptTask task) {
        tasks.add(task);
        return this;
    }

    public void executeStage(Consumer<StageExecutor> onSuccess, Function<Throwable, ?> onError) {
        String token = CurThreadInfoUtils.getIamToken();
        EXECUTOR.execute(() -> {
            CurThreadInfoUtils.setIamToken(token);
            try {
                for (GptTask task : tasks) {
                    task.execute(this);
                }
                // This call is inside the try, so an exception from onSuccess also reaches
                // onError.
                onSuccess.accept(this);
            } catch (Throwable t) {
                onError.apply(t);
            } finally {
                CurThreadInfoUtils.removeIamToken();
            }
        });
    }

    /**
     * Runs the tasks latchSize at a time and waits for them; the first failure is thrown.
     */
    public void executeParallel(List<GptTask> parallel) throws Exception {
        String token = CurThreadInfoUtils.getIamToken();
        // For example, 5 tasks with latchSize 2 give batches of 2, 2 and 1, and each batch is
        // awaited before the next is submitted.
        for (List<GptTask> batch : ListUtil.partition(parallel, latchSize)) {
            List<Future<Object>> futures = new ArrayList<>();
            for (GptTask task : batch) {
                futures.add(EXECUTOR.submit(() -> {
                    CurThreadInfoUtils.setIamToken(token);
                    try {
                        task.execute(this);
                        return null;
                    } finally {
                        CurThreadInfoUtils.removeIamToken();
                    }
                }));
            }
            // A cached pool adds a thread when none is idle, so waiting here on a pool thread does
            // not starve. A failure skips the later batches but does not cancel the other futures
            // of its own batch.
            for (Future<Object> future : futures) {
                try {
                    future.get();
                } catch (ExecutionException e) {
                    // An Exception cause is rethrown as is; an Error stays wrapped.
                    throw e.getCause() instanceof Exception cause ? cause : e;
                }
            }
        }
    }
}
