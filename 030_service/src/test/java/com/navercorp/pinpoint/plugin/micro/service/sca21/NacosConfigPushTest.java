/*
 * Publishes catalog.properties with greeting=one to a NacosStubServer, points the Nacos config
 * client at it with a system property, and boots a non-web application. The test checks that the
 * environment starts with "one". After publishing "two", it polls for up to 20 s and expects both
 * the environment and SCANacosCache to hold the new content.
 */
package com.navercorp.pinpoint.plugin.micro.service.sca21;

import com.navercorp.pinpoint.plugin.micro.service.nacos.SCANacosCache;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import stub.nacos.NacosStubServer;

import static org.junit.Assert.assertEquals;

/** A Spring Cloud Alibaba 2.1 (Properties line) Nacos config client against the Nacos stand-in, under the stand-in agent. */
@RunWith(AgentRunner.class)
public class NacosConfigPushTest {

    @Configuration
    @EnableAutoConfiguration
    public static class Catalog {
    }

    @Test
    public void aPushedConfigurationReachesTheEnvironment() throws Exception {
        NacosStubServer nacos = new NacosStubServer().start(0);
        // Published before the application starts, so "one" is the value it loads first.
        nacos.publishConfig("catalog.properties", "DEFAULT_GROUP", "greeting=one");
        System.setProperty("spring.cloud.nacos.config.server-addr", nacos.getAddress());
        // NONE keeps the application from starting a web server, so no port is needed.
        ConfigurableApplicationContext app = new SpringApplicationBuilder(Catalog.class).web(WebApplicationType.NONE)
                .properties("spring.application.name=catalog", "eureka.client.enabled=false", "spring.cloud.consul.enabled=false",
                        "spring.cloud.zookeeper.enabled=false", "spring.cloud.httpclientfactories.ok.enabled=false").run();
        try {
            assertEquals("one", app.getEnvironment().getProperty("greeting"));
            nacos.publishConfig("catalog.properties", "DEFAULT_GROUP", "greeting=two");
            // Polls every 100 ms for up to 20 s; on timeout the assert below fails.
            for (long end = System.currentTimeMillis() + 20000; !"two".equals(app.getEnvironment().getProperty("greeting"))
                    && System.currentTimeMillis() < end; ) {
                Thread.sleep(100);
            }
            assertEquals("two", app.getEnvironment().getProperty("greeting"));
            // The cache keeps the raw pushed text, keyed by group and data id.
            assertEquals("greeting=two", SCANacosCache.get("DEFAULT_GROUP", "catalog.properties"));
        } finally {
            // Runs in finally so that a failed assert still stops the context and the server.
            app.close();
            nacos.stop();
        }
    }
}
