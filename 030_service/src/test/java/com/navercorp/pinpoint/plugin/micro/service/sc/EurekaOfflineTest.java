package com.navercorp.pinpoint.plugin.micro.service.sc;

import com.navercorp.pinpoint.plugin.micro.service.CommandClient;
import com.navercorp.pinpoint.plugin.micro.service.DubboOfflineCheck;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.context.ConfigurableApplicationContext;
import stub.eureka.EurekaStubServer;

import static com.navercorp.pinpoint.plugin.micro.service.sc.EurekaMultiRegistryTest.provider;
import static com.navercorp.pinpoint.plugin.micro.service.sc.EurekaMultiRegistryTest.waitFor;
import static org.junit.Assert.assertEquals;

/** The command server's offline and online take a Eureka provider (and its second Eureka) out and back in. */
@RunWith(AgentRunner.class)
public class EurekaOfflineTest {

    @Test
    public void offlineAndOnlineReachBothRegistries() throws Exception {
        EurekaStubServer eureka = new EurekaStubServer().start(0);
        EurekaStubServer second = new EurekaStubServer().start(0);
        System.setProperty("profiler.micro.service.multi.eureka.address", second.getServiceUrl());
        // a client sends status changes at once two at a time, then one per half replication interval: a short interval
        // lets online follow offline within a second; both clients replicate one InstanceInfo, so each starts at once
        ConfigurableApplicationContext app = provider(eureka, DubboOfflineCheck.freePort(),
                "eureka.client.instance-info-replication-interval-seconds=1", "eureka.client.initial-instance-info-replication-interval-seconds=0",
                "eureka.instance.lease-renewal-interval-in-seconds=1");
        try {
            waitFor(() -> eureka.instances("provider").size() + second.instances("provider").size() == 2);
            assertEquals(2, eureka.instances("provider").size() + second.instances("provider").size());
            assertEquals("200 SpringCloud\toffline\tSUCCESS", CommandClient.get("offline").split("\n")[0]);
            waitFor(() -> eureka.instances("provider").size() + second.instances("provider").size() == 0);
            assertEquals(0, eureka.instances("provider").size() + second.instances("provider").size());
            Thread.sleep(1000);
            assertEquals("200 SpringCloud\tonline\tSUCCESS", CommandClient.get("online").split("\n")[0]);
            waitFor(() -> eureka.instances("provider").size() + second.instances("provider").size() == 2);
            assertEquals(2, eureka.instances("provider").size() + second.instances("provider").size());
        } finally {
            app.close();
            eureka.stop();
            second.stop();
        }
    }
}
