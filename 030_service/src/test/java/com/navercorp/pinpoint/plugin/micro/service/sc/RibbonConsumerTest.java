package com.navercorp.pinpoint.plugin.micro.service.sc;

import com.alibaba.cloud.nacos.ribbon.NacosServer;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import com.netflix.client.config.DefaultClientConfigImpl;
import com.netflix.client.config.IClientConfig;
import com.netflix.loadbalancer.AbstractServerList;
import com.netflix.loadbalancer.AbstractServerPredicate;
import com.netflix.loadbalancer.DummyPing;
import com.netflix.loadbalancer.DynamicServerListLoadBalancer;
import com.netflix.loadbalancer.RoundRobinRule;
import com.netflix.loadbalancer.Server;
import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;
import com.netflix.zuul.monitoring.CounterFactory;
import com.netflix.zuul.monitoring.TracerFactory;
import com.netflix.zuul.filters.FilterRegistry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.cloud.netflix.ribbon.ZonePreferenceServerListFilter;
import org.springframework.cloud.netflix.zuul.metrics.EmptyCounterFactory;
import org.springframework.cloud.netflix.zuul.metrics.EmptyTracerFactory;
import org.springframework.cloud.netflix.zuul.web.ZuulController;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Ribbon and Zuul 1 consumers of a Spring Cloud service, under the stand-in agent. */
@RunWith(AgentRunner.class)
public class RibbonConsumerTest {

    @Test
    public void zuulAnswerOfAShuttingDownProviderDropsItFromTheRibbonList() throws Exception {
        // Fixed expected value; the server list below hands out copies, so when the agent changes
        // the balancer's list this list stays unchanged.
        final List<Server> providers = Arrays.asList(new Server("127.0.0.1", 8081), new Server("127.0.0.1", 8082));
        DefaultClientConfigImpl config = new DefaultClientConfigImpl();
        config.setClientName("orders");
        // Initialised with the same config, so the filter sees the client name "orders".
        ZonePreferenceServerListFilter filter = new ZonePreferenceServerListFilter();
        filter.initWithNiwsConfig(config);
        DynamicServerListLoadBalancer<Server> balancer = new DynamicServerListLoadBalancer<Server>(config, new RoundRobinRule(),
                new DummyPing(), new AbstractServerList<Server>() {
            @Override
            public void initWithNiwsConfig(IClientConfig clientConfig) {
            }

            @Override
            public List<Server> getInitialListOfServers() {
                // A fresh copy on each call.
                return new ArrayList<Server>(providers);
            }

            @Override
            public List<Server> getUpdatedListOfServers() {
                // The periodic refresh also returns both servers.
                return new ArrayList<Server>(providers);
            }
        }, filter);
        // Baseline: both servers are present before any request is made.
        assertEquals(providers, balancer.getAllServers());

        // the route filter plays the proxied answer of 127.0.0.1:8082 while it shuts down
        FilterRegistry.instance().put("orders-route", new ZuulFilter() {
            @Override
            public String filterType() {
                return "route";
            }

            @Override
            public int filterOrder() {
                return 0;
            }

            @Override
            public boolean shouldFilter() {
                return true;
            }

            @Override
            public Object run() {
                // The endpoint matches the second server, and the service name matches the client
                // name "orders" set on the config.
                RequestContext.getCurrentContext().getResponse().addHeader("micro.service.shutdown.endpoint", "127.0.0.1:8082");
                RequestContext.getCurrentContext().getResponse().addHeader("micro.service.shutdown.service.name", "orders");
                return null;
            }
        });
        // Counter and tracer factories are set to empty ones before the controller handles its
        // first request.
        CounterFactory.initialize(new EmptyCounterFactory());
        TracerFactory.initialize(new EmptyTracerFactory());
        ZuulController zuul = new ZuulController();
        // Prepares the controller before handleRequest is called.
        zuul.afterPropertiesSet();
        // Any path will do, because the only route filter registered is the one above and it
        // always runs.
        zuul.handleRequest(new MockHttpServletRequest("GET", "/orders/1"), new MockHttpServletResponse());

        assertEquals(Collections.singletonList(providers.get(0)), balancer.getAllServers());
    }

    @Test
    public void aWarmingUpProviderNarrowsTheListToOneServerByWeight() throws Exception {
        // No metadata, so this server counts as fully warmed up.
        NacosServer warm = server(8081, Collections.<String, String>emptyMap());
        Map<String, String> warmingUp = new HashMap<String, String>();
        // "ts" is the start time in milliseconds and "t" the warm-up time; 600 is read as seconds,
        // per the note below.
        warmingUp.put("ts", String.valueOf(System.currentTimeMillis()));
        warmingUp.put("t", "600");
        NacosServer cold = server(8082, warmingUp);
        List<Server> both = Arrays.<Server>asList(warm, cold);

        // An untimed first call, then a 50 ms sleep, so the cold server's uptime is small but
        // above zero when the loop starts.
        AbstractServerPredicate.alwaysTrue().getEligibleServers(both, "orders");
        Thread.sleep(50);
        int warmPicks = 0;
        for (int i = 0; i < 100; i++) {
            List<Server> eligible = AbstractServerPredicate.alwaysTrue().getEligibleServers(both, "orders");
            // Each call narrows the two servers to one weighted pick.
            assertEquals(1, eligible.size());
            warmPicks += eligible.get(0) == warm ? 1 : 0;
        }
        // weight 100 against (0.05 s / 600 s)^2 * 100, at least 1
        assertTrue(String.valueOf(warmPicks), warmPicks > 90);
    }

    private static NacosServer server(int port, Map<String, String> metadata) {
        Instance instance = new Instance();
        instance.setIp("127.0.0.1");
        instance.setPort(port);
        instance.setMetadata(metadata);
        return new NacosServer(instance);
    }
}
