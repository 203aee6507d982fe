/*
 * Exports one Dubbo 2.7 GreetingService provider against an in-process ZooKeeper for the whole
 * class, then checks three agent effects. The first is offline and online through
 * DubboOfflineCheck. The second is the metadata written to the file named by the
 * profiler.micro.service.metadata.out system property. The third is a per-call timeout raised
 * through the profiler.micro.service.timeout.rules property. The provider sleeps 1.5 s for names
 * starting with "slow", which falls between the consumer's 500 ms timeout and the 3000 ms
 * override. All tests share the static provider and ZooKeeper, which are torn down in reverse
 * order of creation.
 */
package com.navercorp.pinpoint.plugin.micro.service.dubbo27;

import com.navercorp.pinpoint.plugin.micro.service.DubboOfflineCheck;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ProtocolConfig;
import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.ServiceConfig;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Dubbo 2.7 (org.apache) provider and consumer on an in-process ZooKeeper, under the stand-in agent. */
@RunWith(AgentRunner.class)
public class ApacheDubboGracefulOfflineTest {

    private static TestingServer zookeeper;
    private static CuratorFramework zk;
    private static ServiceConfig<GreetingService> service;
    /**
     * One ApplicationConfig with QoS off is shared by the provider and by the consumer built in
     * the timeout test.
     */
    private static final ApplicationConfig APPLICATION = new ApplicationConfig("greeting");

    static {
        APPLICATION.setQosEnable(false);
    }

    @BeforeClass
    public static void export() throws Exception {
        zookeeper = new TestingServer(true);
        zk = CuratorFrameworkFactory.newClient(zookeeper.getConnectString(), new RetryOneTime(100));
        zk.start();
        service = new ServiceConfig<GreetingService>();
        service.setApplication(APPLICATION);
        service.setRegistry(new RegistryConfig("zookeeper://" + zookeeper.getConnectString()));
        ProtocolConfig protocol = new ProtocolConfig("dubbo", DubboOfflineCheck.freePort());
        protocol.setHost("127.0.0.1");
        service.setProtocol(protocol);
        service.setInterface(GreetingService.class);
        service.setRef(name -> {
            try {
                // A 1500 ms sleep for "slow" names is longer than the 500 ms consumer timeout and
                // shorter than the 3000 ms rule, so whether the call succeeds shows which timeout
                // was in force.
                Thread.sleep(name.startsWith("slow") ? 1500 : 0);
            } catch (InterruptedException e) {
                // Restores the interrupt flag instead of swallowing it, and the reply is still
                // returned.
                Thread.currentThread().interrupt();
            }
            return "hello " + name;
        });
        service.export();
    }

    @AfterClass
    public static void stop() throws Exception {
        service.unexport();
        zk.close();
        zookeeper.close();
    }

    @Test
    public void offlineUnregistersAndOnlineRegistersAgain() throws Exception {
        DubboOfflineCheck.offlineAndOnline(zk, GreetingService.class);
        // The file is read after the offline and online cycle, so by then it should hold both
        // status lines.
        String metadata = new String(Files.readAllBytes(new File(System.getProperty("profiler.micro.service.metadata.out")).toPath()), "UTF-8");
        // lastIndexOf compares the latest occurrences, so the last online line must come after the
        // last offline line. If neither line is present, both sides are -1 and the assertion
        // fails.
        assertTrue(metadata, metadata.lastIndexOf("METADATA status online") > metadata.lastIndexOf("METADATA status offline"));
    }

    @Test
    public void metadataOfTheProviderIsReported() throws Exception {
        String metadata = new String(Files.readAllBytes(new File(System.getProperty("profiler.micro.service.metadata.out")).toPath()), "UTF-8");
        // The metadata must name the interface and list sayHello with its parameter and return
        // types in exactly this form.
        assertTrue(metadata, metadata.contains("interface=" + GreetingService.class.getName()));
        assertTrue(metadata, metadata.contains("methods=[sayHello(java.lang.String):java.lang.String]"));
    }

    @Test
    public void timeoutOverrideIsAppliedAndRolledBack() throws Exception {
        ReferenceConfig<GreetingService> reference = new ReferenceConfig<GreetingService>();
        reference.setApplication(APPLICATION);
        reference.setRegistry(new RegistryConfig("zookeeper://" + zookeeper.getConnectString()));
        reference.setInterface(GreetingService.class);
        // A 500 ms timeout, zero retries and remote scope make a slow call fail once over the
        // network instead of being retried or served in-process.
        reference.setTimeout(500);
        reference.setRetries(0);
        reference.setScope("remote");
        GreetingService greeting = reference.get();
        try {
            // The rule key is the interface name followed by "::". With the rule set, slow-1 (1.5
            // s) finishes inside the 3000 ms override.
            System.setProperty("profiler.micro.service.timeout.rules", GreetingService.class.getName() + "::=timeout:3000");
            assertEquals("hello slow-1", greeting.sayHello("slow-1"));
            // Clearing the property must roll the override back, so slow-2 should hit the original
            // 500 ms timeout.
            System.clearProperty("profiler.micro.service.timeout.rules");
            try {
                greeting.sayHello("slow-2");
                fail("the 500 ms timeout is back");
            } catch (Exception expected) {
                // Matching "imeout" accepts both "Timeout" and "timeout" in the exception text.
                assertTrue(expected.toString(), expected.toString().contains("imeout"));
            }
        } finally {
            // Cleared again in finally so that a failed assertion does not leave the rule set for
            // later tests in the same JVM.
            System.clearProperty("profiler.micro.service.timeout.rules");
            reference.destroy();
        }
    }



}
