/*
 * Builds a Spring Cloud LoadBalancer RoundRobinLoadBalancer entirely by reflection, over an
 * instance list supplier made as a dynamic proxy, and checks the agent's effect on what choose
 * returns. With the gray tag in the trace baggage, every pick must be the instance whose env
 * metadata names gray. Without a tag, no pick may be that instance, even when one instance has
 * null metadata. Each test makes its picks inside a new trace that is closed in finally.
 */
package com.navercorp.pinpoint.plugin.micro.service.lb;

import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.profiler.stub.Agent;
import com.navercorp.pinpoint.profiler.stub.AgentRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.ServiceInstance;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/**
 * Spring Cloud LoadBalancer 3.0 under the stand-in agent: the round-robin balancer's pick is replaced by an instance
 * carrying the request's tag. Runs in its own surefire execution on Spring Cloud Commons 3.0, whose classes it reaches
 * by name (the part compiles against the Hoxton line).
 */
@RunWith(AgentRunner.class)
public class LoadBalancerGrayTest {

    /**
     * Every instance built here carries the app id orders-app. Only a non-null env adds the env
     * metadata entry.
     */
    private static ServiceInstance instance(String id, String env) {
        Map<String, String> metadata = new HashMap<String, String>();
        metadata.put("__micro.service.app.id__", "orders-app");
        if (env != null) {
            metadata.put("__micro.service.env__", env);
        }
        // The port is 8080 plus the id length, for example 8084 for base and 8086 for gray-1, so
        // instances differ in port as well as id.
        return new DefaultServiceInstance(id, "orders", "127.0.0.1", 8080 + id.length(), false, metadata);
    }

    private Object balancer(final List<ServiceInstance> instances) throws Exception {
        final Class<?> supplierType = Class.forName("org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplier");
        // The proxy answers getServiceId with orders and get with Flux.just(instances), which
        // emits the whole list as a single element. Every other method returns null.
        final Object supplier = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{supplierType}, (proxy, method, args) ->
                "getServiceId".equals(method.getName()) ? "orders"
                        : "get".equals(method.getName()) ? Class.forName("reactor.core.publisher.Flux").getMethod("just", Object.class).invoke(null, instances)
                        : null);
        // Every ObjectProvider lookup returns the same supplier proxy.
        ObjectProvider<Object> provider = new ObjectProvider<Object>() {
            public Object getObject(Object... args) { return supplier; }
            public Object getIfAvailable() { return supplier; }
            public Object getIfUnique() { return supplier; }
            public Object getObject() { return supplier; }
        };
        Class<?> balancerType = Class.forName("org.springframework.cloud.loadbalancer.core.RoundRobinLoadBalancer");
        // The constructor takes the supplier provider, the service id orders and a seed position
        // of 0.
        return balancerType.getConstructor(ObjectProvider.class, String.class, int.class).newInstance(provider, "orders", 0);
    }

    private static ServiceInstance choose(Object balancer) throws Exception {
        Class<?> requestType = Class.forName("org.springframework.cloud.client.loadbalancer.Request");
        // choose is invoked with a null Request, then the returned Mono is blocked on and
        // getServer reads the picked instance.
        Object mono = balancer.getClass().getMethod("choose", requestType).invoke(balancer, new Object[]{null});
        Object response = mono.getClass().getMethod("block").invoke(mono);
        return (ServiceInstance) response.getClass().getMethod("getServer").invoke(response);
    }

    @Test
    public void theTaggedRequestGetsTheTaggedInstance() throws Exception {
        // base has no env, while gray-1's env JSON tags it gray.
        final List<ServiceInstance> instances = Arrays.asList(instance("base", null),
                instance("gray-1", "[{\"tag\":\"gray\",\"priority\":0,\"desc\":\"gray\",\"type\":\"tag\"}]"));
        Object balancer = balancer(instances);
        Trace trace = Agent.getTraceContext().newTraceObject();
        try {
            // The tag goes into the trace's baggage, not into an RPC attachment. Four picks rule
            // out round robin over two instances landing on gray-1 by chance.
            trace.getTraceId().baggageItems().put("__microservice_tag__", "[{\"name\":\"gray\",\"priority\":0}]");
            for (int i = 0; i < 4; i++) {
                ServiceInstance chosen = choose(balancer);
                assertEquals("gray-1", chosen.getInstanceId());
            }
        } finally {
            trace.close();
        }
    }

    @Test
    public void anInstanceWithoutMetadataIsAPlainInstance() throws Exception {
        // The plain instance has null metadata and sits between the other two. With no tag in the
        // baggage, four picks must never return gray-1.
        final List<ServiceInstance> instances = Arrays.asList(instance("base", null),
                new DefaultServiceInstance("plain", "orders", "127.0.0.1", 8090, false, null), instance("gray-1", "[{\"tag\":\"gray\",\"priority\":0,\"desc\":\"gray\",\"type\":\"tag\"}]"));
        Object balancer = balancer(instances);
        Trace trace = Agent.getTraceContext().newTraceObject();
        try {
            for (int i = 0; i < 4; i++) {
                ServiceInstance chosen = choose(balancer);
                assertNotEquals("gray-1", chosen.getInstanceId());
            }
        } finally {
            trace.close();
        }
    }
}
