/*
 * Starts an in-process ZooKeeper, exports a Dubbo 2.6 GreetingService provider that registers in
 * it, and passes the Curator client and the interface to DubboOfflineCheck.offlineAndOnline for
 * the check itself. The server, the client and the exported service are static, so setup runs once
 * before the test and teardown once after it. Teardown unexports the service first, then closes
 * the client and then the server, the reverse of the order they were started.
 */
package com.navercorp.pinpoint.plugin.micro.service.dubbo26;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.navercorp.pinpoint.plugin.micro.service.DubboOfflineCheck;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Dubbo 2.6 (com.alibaba) provider on an in-process ZooKeeper, taken offline and online by the command server. */
@RunWith(AgentRunner.class)
public class AlibabaDubboGracefulOfflineTest {

    private static TestingServer zookeeper;
    private static CuratorFramework zk;
    private static ServiceConfig<GreetingService> service;

    @BeforeClass
    public static void export() throws Exception {
        // TestingServer(true) starts at once, so its connect string is ready for both the Curator
        // client and the registry URL below.
        zookeeper = new TestingServer(true);
        zk = CuratorFrameworkFactory.newClient(zookeeper.getConnectString(), new RetryOneTime(100));
        zk.start();
        ApplicationConfig application = new ApplicationConfig("greeting");
        // With QoS off, the provider opens no command port of its own besides the Dubbo protocol
        // port.
        application.setQosEnable(false);
        ProtocolConfig protocol = new ProtocolConfig("dubbo", DubboOfflineCheck.freePort());
        protocol.setHost("127.0.0.1");
        protocol.setServer("netty4");
        service = new ServiceConfig<GreetingService>();
        service.setApplication(application);
        service.setRegistry(new RegistryConfig("zookeeper://" + zookeeper.getConnectString()));
        service.setProtocol(protocol);
        service.setInterface(GreetingService.class);
        service.setRef(new GreetingService() {
            @Override
            public String sayHello(String name) {
                return "hello " + name;
            }
        });
        // export() opens the protocol server and writes the provider node into ZooKeeper, and the
        // offline and online check relies on that node.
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
    }


}
