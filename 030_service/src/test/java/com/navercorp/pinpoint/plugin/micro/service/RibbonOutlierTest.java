/*
 * Sets the outlier settings as system properties, starts a local HTTP server that answers 200 on
 * every path, and pairs it with a Nacos server entry for a port that nothing in this class listens
 * on at first. The test sends six calls through a Ribbon command over both servers, then asks a
 * fresh zone-preference filter which servers remain, sleeping between rounds to see the failing
 * one return. The event file in the user's home directory is shared state: start deletes it, and
 * the test polls it for the recovery event once that port answers. stop clears every property
 * start set.
 */
package com.navercorp.pinpoint.plugin.micro.service;

import com.alibaba.cloud.nacos.ribbon.NacosServer;
import com.alibaba.nacos.api.naming.pojo.Instance;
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
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Ribbon outlier ejection under the stand-in agent: calls through Ribbon's LoadBalancerCommand to a live server and to
 * a closed port; the Ribbon server list filter then drops the failing server, and keeps it again after its isolation time.
 */
@RunWith(AgentRunner.class)
public class RibbonOutlierTest {

    private static final String P = "profiler.micro.service.outlier.25.";
    /**
     * Pairs of key suffix and value, read two at a time by start and stop, so the array must keep
     * an even length.
     */
    private static final String[] SETTINGS = {"enable", "true", "time.window", "1", "isolation.time", "500"};
    private static HttpServer server;
    private static Server good;
    private static Server bad;
    private static final Path EVENTS = Paths.get(System.getProperty("user.home"), "ribbon-outlier-events.txt");

    @BeforeClass
    public static void start() throws Exception {
        for (int i = 0; i < SETTINGS.length; i += 2) {
            Settings.set(P + SETTINGS[i], SETTINGS[i + 1]);
        }
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        good = server(server.getAddress().getPort());
        // The port comes from freePort, and no listener is bound to it until the test binds one
        // itself, so calls to bad are refused.
        bad = server(DubboOfflineCheck.freePort());
        // Deleted before the output path is set, so a recovery line left by an earlier run cannot
        // satisfy the later poll.
        Files.deleteIfExists(EVENTS);
        Settings.set("profiler.micro.service.event.out", EVENTS.toString());
    }

    /** a Nacos instance of the service "orders" */
    private static Server server(int port) {
        Instance instance = new Instance();
        instance.setIp("127.0.0.1");
        instance.setPort(port);
        instance.setServiceName("orders");
        // Both entries use the service name orders, which the recovery event is expected to carry.
        return new NacosServer(instance);
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
        // Clears the event output first, then each outlier key, so no setting outlives the class.
        Settings.set("profiler.micro.service.event.out", null);
        for (int i = 0; i < SETTINGS.length; i += 2) {
            Settings.set(P + SETTINGS[i], null);
        }
    }

    /**
     * Builds a new filter with empty stats on every call, so the filter keeps no call history of
     * its own between checks.
     */
    private static List<Server> filtered() {
        ZonePreferenceServerListFilter filter = new ZonePreferenceServerListFilter();
        filter.setLoadBalancerStats(new LoadBalancerStats("orders"));
        // Wraps the servers in a fresh ArrayList so the filter gets a modifiable list in the order
        // good, bad.
        return filter.getFilteredListOfServers(new ArrayList<Server>(Arrays.asList(good, bad)));
    }

    @Test
    public void aFailingServerIsEjectedAndTakenBackAfterItsTime() throws Exception {
        // BaseLoadBalancer's default rule is round-robin, so the two servers take turns.
        BaseLoadBalancer balancer = new BaseLoadBalancer();
        balancer.addServers(Arrays.asList(good, bad));
        LoadBalancerCommand<Integer> command = LoadBalancerCommand.<Integer>builder().withLoadBalancer(balancer)
                .withRetryHandler(new DefaultLoadBalancerRetryHandler(0, 0, false)).build();
        submit(command);
        // Three of the six calls went to bad and failed, which is enough here for the filter to
        // drop it.
        assertEquals(Arrays.asList(good), filtered());
        // Sleeps well past the isolation.time value in SETTINGS, so bad is listed again.
        Thread.sleep(1500);
        assertEquals(Arrays.asList(good, bad), filtered());

        // ejected a second time, then answering again: its recovery is reported with its service
        submit(command);
        assertEquals(Arrays.asList(good), filtered());
        // Binds a server on bad's own port, so the same Server entry now answers.
        HttpServer back = HttpServer.create(new InetSocketAddress("127.0.0.1", bad.getPort()), 0);
        back.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        back.start();
        try {
            // Lets the second ejection's isolation pass before the calls that now succeed.
            Thread.sleep(1100);
            submit(command);
            assertEquals(Arrays.asList(good, bad), filtered());
        } finally {
            back.stop(0);
        }
        String recovered = null;
        // Polls up to 50 times, 100 ms apart (about five seconds), and stops after the first pass
        // that finds a recovery line.
        for (int i = 0; i < 50 && recovered == null; i++) {
            Thread.sleep(100);
            for (String line : Files.exists(EVENTS) ? Files.readAllLines(EVENTS) : new ArrayList<String>()) {
                // Keeps the last matching line of each pass.
                recovered = line.contains("ACTIVE_TRACE_Outlier_Recover") ? line : recovered;
            }
        }
        // The comma after orders stops a longer service name that starts with orders from passing,
        // and the message shows the line or "null".
        assertTrue(String.valueOf(recovered), recovered != null && recovered.contains("serviceName=orders,"));
    }

    /** six calls through the balancer, every other one to the server at the closed port */
    private static void submit(LoadBalancerCommand<Integer> command) {
        // With round-robin over two servers, the six calls go three to each.
        for (int i = 0; i < 6; i++) {
            try {
                command.submit(target -> {
                    try {
                        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + target.getHostPort() + "/").openConnection();
                        try (InputStream in = connection.getInputStream()) {
                            // getInputStream opens the connection, so a refused port throws before
                            // a response code is read.
                            return Observable.just(connection.getResponseCode());
                        }
                    } catch (Exception e) {
                        // Turns the failure into an error signal so the command records it;
                        // toBlocking().single() then throws it as a RuntimeException.
                        return Observable.error(e);
                    }
                }).toBlocking().single();
            } catch (RuntimeException refused) {
                // the closed port
            }
        }
    }
}
