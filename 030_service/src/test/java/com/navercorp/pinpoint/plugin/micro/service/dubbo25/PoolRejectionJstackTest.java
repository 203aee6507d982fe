/*
 * Builds a pool with one thread and a SynchronousQueue whose rejection handler is Dubbo's
 * AbortPolicyWithReport. It fills that thread with a task blocked on a latch and submits a second
 * task, which must be rejected. The test then polls the directory named by
 * dubbo.application.dump.directory for a non-empty Dubbo_JStack.log. file and checks that it holds
 * the main thread's stack.
 */
package com.navercorp.pinpoint.plugin.micro.service.dubbo25;

import com.alibaba.dubbo.common.URL;
import com.alibaba.dubbo.common.threadpool.support.AbortPolicyWithReport;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Dubbo 2.5.3's pool rejection policy (which dumps no stacks itself) under the stand-in agent. */
@RunWith(AgentRunner.class)
public class PoolRejectionJstackTest {

    @Test
    public void aRejectedTaskDumpsTheThreadStacks() throws Exception {
        File dir = Files.createTempDirectory("dump").toFile();
        // Set before any rejection, so the dump goes to a fresh empty directory.
        System.setProperty("dubbo.application.dump.directory", dir.getPath());
        final CountDownLatch release = new CountDownLatch(1);
        // With one core and one maximum thread and a queue that holds nothing, a second task
        // arriving while the thread is busy goes straight to the handler.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(),
                new AbortPolicyWithReport("greeting-pool", URL.valueOf("dubbo://127.0.0.1:20880/Greeting")));
        Runnable blocked = new Runnable() {
            @Override
            public void run() {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        // Occupies the only thread until the latch is released.
        pool.execute(blocked);
        try {
            pool.execute(blocked);
            fail("the pool is full");
        } catch (RejectedExecutionException expected) {
            // the policy's own answer
        } finally {
            // Released in finally, so the worker ends and shutdown completes even if the expected
            // rejection does not come.
            release.countDown();
            pool.shutdown();
        }
        File[] dumps = new File[0];
        for (long end = System.currentTimeMillis() + 5000; dumps.length == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            // The length check waits until the dump has content, not just until the file exists.
            dumps = dir.listFiles((d, name) -> name.startsWith("Dubbo_JStack.log.") && new File(d, name).length() > 0);
        }
        // Exactly one dump is expected, since exactly one task was rejected.
        assertEquals(1, dumps.length);
        String stacks = new String(Files.readAllBytes(dumps[0].toPath()), "UTF-8");
        // Thread dumps print each thread's name in quotes, so "main" marks the test thread's
        // stack.
        assertTrue(stacks, stacks.contains("\"main\""));
    }
}
