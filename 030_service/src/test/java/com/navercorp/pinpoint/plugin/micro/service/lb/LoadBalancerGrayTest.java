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

/**
 * Spring Cloud LoadBalancer 3.0 under the stand-in agent: the round-robin balancer's pick is replaced by an instance
 * carrying the request's tag. Runs in its own surefire execution on Spring Cloud Commons 3.0, whose classes it reaches
 * by name (the part compiles against the Hoxton line).
 */
@RunWith(AgentRunner.class)
public class LoadBalancerGrayTest {

    private static ServiceInstance instance(String id, String env) {
        Map<String, String> metadata = new HashMap<String, String>();
        metadata.put("__micro.service.app.id__", "orders-app");
        if (env != null) {
            metadata.put("__micro.service.env__", env);
        }
        return new DefaultServiceInstance(id, "orders", "127.0.0.1", 8080 + id.length(), false, metadata);
    }

    @Test
    public void theTaggedRequestGetsTheTaggedInstance() throws Exception {
        final List<ServiceInstance> instances = Arrays.asList(instance("base", null),
                instance("gray-1", "[{\"tag\":\"gray\",\"priority\":0,\"desc\":\"gray\",\"type\":\"tag\"}]"));
        final Class<?> supplierType = Class.forName("org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplier");
        final Object supplier = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{supplierType}, (proxy, method, args) ->
                "getServiceId".equals(method.getName()) ? "orders"
                        : "get".equals(method.getName()) ? Class.forName("reactor.core.publisher.Flux").getMethod("just", Object.class).invoke(null, instances)
                        : null);
        ObjectProvider<Object> provider = new ObjectProvider<Object>() {
            public Object getObject(Object... args) { return supplier; }
            public Object getIfAvailable() { return supplier; }
            public Object getIfUnique() { return supplier; }
            public Object getObject() { return supplier; }
        };
        Class<?> balancerType = Class.forName("org.springframework.cloud.loadbalancer.core.RoundRobinLoadBalancer");
        Object balancer = balancerType.getConstructor(ObjectProvider.class, String.class, int.class).newInstance(provider, "orders", 0);
        Class<?> requestType = Class.forName("org.springframework.cloud.client.loadbalancer.Request");
        Trace trace = Agent.getTraceContext().newTraceObject();
        try {
            trace.getTraceId().baggageItems().put("__microservice_tag__", "[{\"name\":\"gray\",\"priority\":0}]");
            for (int i = 0; i < 4; i++) {
                Object mono = balancerType.getMethod("choose", requestType).invoke(balancer, new Object[]{null});
                Object response = mono.getClass().getMethod("block").invoke(mono);
                ServiceInstance chosen = (ServiceInstance) response.getClass().getMethod("getServer").invoke(response);
                assertEquals("gray-1", chosen.getInstanceId());
            }
        } finally {
            trace.close();
        }
    }
}
