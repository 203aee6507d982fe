package com.navercorp.pinpoint.plugin.micro.service.dubbo27;

import com.navercorp.pinpoint.plugin.micro.service.DubboOfflineCheck;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ProtocolConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.ServiceConfig;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Lossless online of a Dubbo 2.7 provider (delay rule of 3 s, no delay of its own), under the stand-in agent. */
@RunWith(AgentRunner.class)
public class ApacheDubboLosslessTest {

    @Test
    public void registrationWaitsForTheDelayOfTheRule() throws Exception {
        System.setProperty("profiler.micro.service.lossless.enable", "true");
        System.setProperty("profiler.micro.service.lossless.delay.time", "3");
        try (TestingServer zookeeper = new TestingServer(true);
             CuratorFramework zk = CuratorFrameworkFactory.newClient(zookeeper.getConnectString(), new RetryOneTime(100))) {
            zk.start();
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
            long start = System.currentTimeMillis();
            service.export();
            assertTrue(System.currentTimeMillis() - start >= 3000);
            assertEquals(1, zk.getChildren().forPath("/dubbo/" + GreetingService.class.getName() + "/providers").size());
            service.unexport();
        }
    }
}
