/*
 * Exports a working Dubbo 2.7 provider and an always-throwing one against an in-process ZooKeeper,
 * with outlier settings enabled under the profiler.micro.service.outlier.7. prefix, and calls both
 * through one consumer that makes no retries. The test first waits for 20 successes in a row,
 * taken to mean the throwing provider is no longer picked. It then waits for a failure, which
 * shows that provider is picked again once its isolation ends. The settings are applied before any
 * export and set back to null in teardown.
 */
package com.navercorp.pinpoint.plugin.micro.service.dubbo27;

import com.navercorp.pinpoint.plugin.micro.service.Settings;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import org.apache.curator.test.TestingServer;
import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.config.ServiceConfig;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertTrue;

/**
 * Dubbo 2.7 outlier ejection under the stand-in agent: of two providers on an in-process ZooKeeper, the one whose
 * calls fail is isolated once its error rate passes the threshold, and called again after its isolation time.
 */
@RunWith(AgentRunner.class)
public class ApacheDubboOutlierTest {

    private static final String P = "profiler.micro.service.outlier.7.";
    private static TestingServer zookeeper;
    private static ServiceConfig<GreetingService> good;
    private static ServiceConfig<GreetingService> bad;
    private static ReferenceConfig<GreetingService> reference;

    @BeforeClass
    public static void export() throws Exception {
        // Set before the providers and the consumer are created, so they are in place when the
        // first calls go out.
        Settings.set(P + "enable", "true");
        Settings.set(P + "count.biz.error", "true");
        Settings.set(P + "time.window", "2");
        Settings.set(P + "isolation.time", "1000");
        zookeeper = new TestingServer(true);
        good = Providers.export(zookeeper, name -> "hello " + name);
        bad = Providers.export(zookeeper, name -> {
            // Every call to this provider throws, so any call routed to it fails on the consumer
            // side.
            throw new IllegalStateException("broken provider");
        });
        reference = Providers.reference(zookeeper);
    }

    @AfterClass
    public static void stop() throws Exception {
        reference.destroy();
        good.unexport();
        bad.unexport();
        zookeeper.close();
        for (String key : new String[]{"enable", "count.biz.error", "time.window", "isolation.time"}) {
            Settings.set(P + key, null);
        }
    }

    /**
     * Returns false on any RuntimeException, which covers the provider's rethrown
     * IllegalStateException as well as Dubbo's RpcException.
     */
    private static boolean call(GreetingService greeting) {
        try {
            greeting.sayHello("x");
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Test
    public void aFailingProviderIsIsolatedAndReleasedAfterItsTime() throws Exception {
        GreetingService greeting = reference.get();
        // One 15 s deadline covers the isolation phase. Any failure resets the streak to 0, so 20
        // successes in a row mean calls have stopped landing on the failing provider.
        long deadline = System.currentTimeMillis() + 15000;
        int successesInARow = 0;
        while (successesInARow < 20 && System.currentTimeMillis() < deadline) {
            successesInARow = call(greeting) ? successesInARow + 1 : 0;
            Thread.sleep(20);
        }
        assertTrue("the failing provider is isolated", successesInARow >= 20);
        boolean failedAgain = false;
        // The second phase may run up to 10 s past the first deadline, polling every 100 ms until
        // a call fails again.
        while (!failedAgain && System.currentTimeMillis() < deadline + 10000) {
            failedAgain = !call(greeting);
            Thread.sleep(100);
        }
        assertTrue("the failing provider is called again after its isolation time", failedAgain);
    }
}
