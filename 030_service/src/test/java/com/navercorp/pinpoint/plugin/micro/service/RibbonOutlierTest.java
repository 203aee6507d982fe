package com.navercorp.pinpoint.plugin.micro.service;

import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import com.netflix.client.DefaultLoadBalancerRetryHandler;
import com.netflix.loadbalancer.BaseLoadBalancer;
import com.netflix.loadbalancer.LoadBalancerStats;
import com.netflix.loadbalancer.Server;
import com.netflix.loadbalancer.reactive.LoadBalancerCommand;
import com.sun.net.httpserver.HttpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.cloud.netflix.ribbon.ZonePreferenceServerListFilter;
import rx.Observable;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Ribbon outlier ejection under the stand-in agent: calls through Ribbon's LoadBalancerCommand to a live server and to
 * a closed port; the Ribbon server list filter then drops the failing server, and keeps it again after its isolation time.
 */
@RunWith(AgentRunner.class)
public class RibbonOutlierTest {

    private static final String P = "profiler.micro.service.outlier.25.";
    private static final String[] SETTINGS = {"enable", "true", "time.window", "1", "isolation.time", "500"};
    private static HttpServer server;
    private static Server good;
    private static Server bad;

    @BeforeClass
    public static void start() throws Exception {
        for (int i = 0; i < SETTINGS.length; i += 2) {
            Settings.set(P + SETTINGS[i], SETTINGS[i + 1]);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        good = new Server("127.0.0.1", server.getAddress().getPort());
        bad = new Server("127.0.0.1", DubboOfflineCheck.freePort());
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
        for (int i = 0; i < SETTINGS.length; i += 2) {
            Settings.set(P + SETTINGS[i], null);
        }
    }

    private static List<Server> filtered() {
        ZonePreferenceServerListFilter filter = new ZonePreferenceServerListFilter();
        filter.setLoadBalancerStats(new LoadBalancerStats("orders"));
        return filter.getFilteredListOfServers(new ArrayList<Server>(Arrays.asList(good, bad)));
    }

    @Test
    public void aFailingServerIsEjectedAndTakenBackAfterItsTime() throws Exception {
        BaseLoadBalancer balancer = new BaseLoadBalancer();
        balancer.addServers(Arrays.asList(good, bad));
        LoadBalancerCommand<Integer> command = LoadBalancerCommand.<Integer>builder().withLoadBalancer(balancer)
                .withRetryHandler(new DefaultLoadBalancerRetryHandler(0, 0, false)).build();
        for (int i = 0; i < 6; i++) {
            try {
                command.submit(target -> {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + target.getHostPort() + "/").openConnection();
                        try (InputStream in = connection.getInputStream()) {
                            return Observable.just(connection.getResponseCode());
                        }
                    } catch (Exception e) {
                        return Observable.error(e);
                    }
                }).toBlocking().single();
            } catch (RuntimeException refused) {
                // the closed port
            }
        }
        assertEquals(Arrays.asList(good), filtered());
        Thread.sleep(1500);
        assertEquals(Arrays.asList(good, bad), filtered());
    }
}
