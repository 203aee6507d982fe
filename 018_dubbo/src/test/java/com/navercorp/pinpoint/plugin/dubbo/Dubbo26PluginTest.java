package com.navercorp.pinpoint.plugin.dubbo;

import com.alibaba.dubbo.config.ApplicationConfig;
import com.alibaba.dubbo.config.ProtocolConfig;
import com.alibaba.dubbo.config.RegistryConfig;
import com.alibaba.dubbo.config.ServiceConfig;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertTrue;

/**
 * Dubbo 2.6 (com.alibaba.dubbo), woven by the stand-in agent (execution dubbo26).
 */
@RunWith(AgentRunner.class)
public class Dubbo26PluginTest {

    @Test
    public void exportPublishesServerMetadata() {
        ServiceConfig<Greeter> service = new ServiceConfig<>();
        service.setApplication(new ApplicationConfig("dubbo26-test"));
        service.setRegistry(new RegistryConfig(RegistryConfig.NO_AVAILABLE));
        service.setProtocols(java.util.Arrays.asList(new ProtocolConfig("dubbo", 20882), new ProtocolConfig("rest")));
        service.setInterface(Greeter.class);
        service.setRef((name, times) -> name);
        service.setExport(false);
        service.export();
        String holder = Agent.getTraceContext().getServerMetaDataHolder().toString();
        assertTrue(holder, holder.contains("DUBBO/2.6.12") && holder.contains("ports=[20882, 20880]"));
    }
}
