/*
 * Starts a NacosStubServer, points the registry setting at it, and boots the Shop application on a
 * free loopback port. The test then checks that exactly one boot-shop instance is registered and
 * that it ends with that port. It also polls the metadata output file until the service name
 * appears, then checks the port there too. The application and the registry server are closed in
 * finally.
 */
package com.navercorp.pinpoint.plugin.micro.service.boot;

import com.navercorp.pinpoint.plugin.micro.service.DubboOfflineCheck;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import stub.nacos.NacosStubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A plain Spring Boot 2.3 application on embedded Tomcat (no Spring Cloud) under the stand-in agent. */
@RunWith(AgentRunner.class)
public class SpringBootTomcatTest {

    @Configuration
    @EnableAutoConfiguration
    @RestController
    public static class Shop {

        @GetMapping("/ping")
        public String ping() {
            return "pong";
        }
    }

    @Test
    public void tomcatStartReportsTheMetadataAndRegistersInNacos() throws Exception {
        NacosStubServer nacos = new NacosStubServer().start(0);
        // Set before the application starts, so the registration goes to this server.
        System.setProperty("profiler.micro.service.registry.nacos.address", nacos.getAddress());
        int port = DubboOfflineCheck.freePort();
        ConfigurableApplicationContext app = new SpringApplicationBuilder(Shop.class)
                .properties("spring.application.name=boot-shop", "server.port=" + port, "server.address=127.0.0.1").run();
        try {
            List<String> instances = nacos.instances("boot-shop");
            assertEquals(1, instances.size());
            // Checking the suffix ":" + port makes sure the registered address uses the configured
            // port.
            assertTrue(instances.get(0), instances.get(0).endsWith(":" + port));

            // The path comes from a system property this class does not set; if it is absent, new
            // File(null) throws NullPointerException.
            File out = new File(System.getProperty("profiler.micro.service.metadata.out"));
            String metadata = "";
            // Reads the file every 100 ms for up to five seconds, until it contains the service
            // name.
            for (long end = System.currentTimeMillis() + 5000; !metadata.contains("serviceName=boot-shop") && System.currentTimeMillis() < end; ) {
                Thread.sleep(100);
                metadata = out.exists() ? new String(Files.readAllBytes(out.toPath()), "UTF-8") : "";
            }
            assertTrue(metadata, metadata.contains("serviceName=boot-shop"));
            // The port is checked only after the name has been found.
            assertTrue(metadata, metadata.contains("port=" + port));
        } finally {
            app.close();
            nacos.stop();
        }
    }
}
