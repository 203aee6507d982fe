/*
 * Asks Dubbo 2.7.7's Nacos registry factory for registries on one local Nacos server and expects
 * one registry per address and namespace. URLs that differ only in application and timeout must
 * yield the same instance, while another namespace must yield a different one. The factory is
 * created by reflection, and the server is stopped in finally.
 */
package com.navercorp.pinpoint.plugin.micro.service.dubbo27x;

import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import org.apache.dubbo.common.URL;
import org.apache.dubbo.registry.Registry;
import org.apache.dubbo.registry.RegistryFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import stub.nacos.NacosStubServer;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

/** Dubbo 2.7.7's Nacos registries (keyed by the whole URL there) against the Nacos stand-in, under the stand-in agent. */
@RunWith(AgentRunner.class)
public class NacosRegistryCacheKeyTest {

    @Test
    public void oneRegistryPerAddressAndNamespace() throws Exception {
        NacosStubServer nacos = new NacosStubServer().start(0);
        try {
            // org.apache.dubbo.registry.nacos.NacosRegistryFactory of 2.7.7 (the compile line, 2.7.1, has none)
            RegistryFactory factory = (RegistryFactory) Class.forName("org.apache.dubbo.registry.nacos.NacosRegistryFactory")
                    .getDeclaredConstructor().newInstance();
            String address = "nacos://" + nacos.getAddress() + "/org.apache.dubbo.registry.RegistryService?namespace=dev";
            Registry provider = factory.getRegistry(URL.valueOf(address + "&application=greeting&timeout=3000"));
            Registry consumer = factory.getRegistry(URL.valueOf(address + "&application=greeting-client&timeout=5000"));
            Registry test = factory.getRegistry(URL.valueOf(address.replace("dev", "test") + "&application=greeting"));
            // Same address and namespace dev with a different application and timeout, so both
            // calls must return one instance.
            assertSame(provider, consumer);
            // Replacing dev with test changes the namespace, which must produce a separate
            // registry.
            assertNotSame(provider, test);
        } finally {
            nacos.stop();
        }
    }
}
