/*
 * Exports a Dubbo 2.7.7 provider against an in-process ZooKeeper with no app id settings and
 * checks that exactly one provider node appears under its interface. try-with-resources closes the
 * Curator client and then the ZooKeeper server. The service is unexported in finally, before
 * either of them closes.
 */
package com.navercorp.pinpoint.plugin.micro.service.dubbo27x;

import com.navercorp.pinpoint.plugin.micro.service.DubboOfflineCheck;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.apache.dubbo.common.URL;
import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ProtocolConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.ServiceConfig;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;

/** A Dubbo 2.7.7 provider exported under the stand-in agent with no app id or application name set. */
@RunWith(AgentRunner.class)
public class ProviderExportTest {

    /**
     * A nested interface whose binary name contains "$", which is why the provider path is built
     * with URL.encode.
     */
    public interface Greeting {
        String hello(String name);
    }

    @Test
    public void providerWithoutAppIdSettingsIsRegistered() throws Exception {
        // Resources close in reverse order of opening, so the client closes before the server.
        try (TestingServer zookeeper = new TestingServer(true);
             CuratorFramework zk = CuratorFrameworkFactory.newClient(zookeeper.getConnectString(), new RetryOneTime(100))) {
            zk.start();
            ApplicationConfig application = new ApplicationConfig("greeting");
            application.setQosEnable(false);
            ProtocolConfig protocol = new ProtocolConfig("dubbo", DubboOfflineCheck.freePort());
            protocol.setHost("127.0.0.1");
            ServiceConfig<Greeting> service = new ServiceConfig<Greeting>();
            service.setApplication(application);
            service.setRegistry(new RegistryConfig("zookeeper://" + zookeeper.getConnectString()));
            service.setProtocol(protocol);
            service.setInterface(Greeting.class);
            service.setRef(name -> "hello " + name);
            service.export();
            try {
                // URL.encode turns the "$" of the nested name into %24, which matches the node
                // name Dubbo writes for the interface.
                assertEquals(1, zk.getChildren().forPath("/dubbo/" + URL.encode(Greeting.class.getName()) + "/providers").size());
            } finally {
                // Unexported in finally so the provider is gone before ZooKeeper closes, even if
                // the count is wrong.
                service.unexport();
            }
        }
    }
}
