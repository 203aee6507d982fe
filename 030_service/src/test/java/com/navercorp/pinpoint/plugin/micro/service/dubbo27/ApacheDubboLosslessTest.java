/*
 * Checks the agent's lossless online for Dubbo 2.7 providers against an in-process ZooKeeper. With
 * the lossless properties set to enabled and a delay of 3, the first export must hold registration
 * back about 3 s, and a provider-level default delay must be replaced by 3000. Before each test,
 * the properties are set and the interceptor's private static isDelayed flag is reset by
 * reflection, so every test sees a first export. Each test builds its own ServiceConfig through
 * service() and unexports it at the end. ZooKeeper and the Curator client last for the whole
 * class.
 */
package com.navercorp.pinpoint.plugin.micro.service.dubbo27;

import com.navercorp.pinpoint.plugin.micro.service.DubboOfflineCheck;
import com.navercorp.pinpoint.plugin.micro.service.lossless.DubboDelayedRegistryInterceptor;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ProtocolConfig;
import org.apache.dubbo.config.ProviderConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.ServiceConfig;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Lossless online of a Dubbo 2.7 provider (delay rule of 3 s; without a delay of its own, and with a provider default delay), under the stand-in agent. */
@RunWith(AgentRunner.class)
public class ApacheDubboLosslessTest {

    /**
     * Path of the provider nodes Dubbo writes for GreetingService, counted after export.
     */
    private static final String PROVIDERS = "/dubbo/" + GreetingService.class.getName() + "/providers";
    private static TestingServer zookeeper;
    private static CuratorFramework zk;

    @BeforeClass
    public static void start() throws Exception {
        zookeeper = new TestingServer(true);
        zk = CuratorFrameworkFactory.newClient(zookeeper.getConnectString(), new RetryOneTime(100));
        zk.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        zk.close();
        zookeeper.close();
    }

    @Before
    public void losslessRuleOfThreeSeconds() throws Exception {
        System.setProperty("profiler.micro.service.lossless.enable", "true");
        System.setProperty("profiler.micro.service.lossless.delay.time", "3");
        // the interceptor delays the first export of the process only
        Field delayed = DubboDelayedRegistryInterceptor.class.getDeclaredField("isDelayed");
        delayed.setAccessible(true);
        // Because the field is static, set() takes a null target. Without this reset, only the
        // first test to run would see the delay.
        delayed.set(null, false);
    }

    @Test
    public void registrationWaitsForTheDelayOfTheRule() throws Exception {
        ServiceConfig<GreetingService> service = service();
        // The timing wraps export() alone, so export() must return no sooner than 3000 ms after
        // start.
        long start = System.currentTimeMillis();
        service.export();
        assertTrue(System.currentTimeMillis() - start >= 3000);
        // Exactly one provider node must exist once the delayed registration has happened.
        assertEquals(1, zk.getChildren().forPath(PROVIDERS).size());
        service.unexport();
    }

    @Test
    public void aDelayOfTheProviderItselfBecomesTheDelayOfTheRule() throws Exception {
        ServiceConfig<GreetingService> service = service();
        ProviderConfig provider = new ProviderConfig();
        provider.setDelay(1000);
        service.setProvider(provider);
        // The service's own delay is 0 and the provider default is 1000 ms. After export, the
        // provider's delay must read 3000, which is the rule's 3 expressed in milliseconds.
        service.setDelay(0);
        service.export();
        assertEquals(Integer.valueOf(3000), provider.getDelay());
        service.unexport();
    }

    /**
     * Builds a provider but does not export it, with QoS off, loopback and a port from
     * DubboOfflineCheck.freePort(). Callers add their settings before calling export().
     */
    private static ServiceConfig<GreetingService> service() throws Exception {
        ApplicationConfig application = new ApplicationConfig("lossless");
        application.setQosEnable(false);
        ServiceConfig<GreetingService> service = new ServiceConfig<GreetingService>();
        service.setApplication(application);
        service.setRegistry(new RegistryConfig("zookeeper://" + zookeeper.getConnectString()));
        ProtocolConfig protocol = new ProtocolConfig("dubbo", DubboOfflineCheck.freePort());
        protocol.setHost("127.0.0.1");
        service.setProtocol(protocol);
        service.setInterface(GreetingService.class);
        service.setRef(name -> "hello " + name);
        return service;
    }
}
