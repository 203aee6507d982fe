/*
 * Global gateway filter that watches responses for a shutdown signal and refreshes load balancer
 * server lists. For exchanges that are not WebSocket, it swaps in a response decorator. When a
 * Flux body is written, the decorator reads the micro.service.shutdown.endpoint header and records
 * that endpoint with the current time in ShutDownContext.shutDownServerMap. It then looks up a
 * weakly held load balancer by request host, or by the micro.service.shutdown.service.name header,
 * and reflectively calls updateListOfServers on it. The body itself is always written unchanged.
 */
package com.navercorp.pinpoint.plugin.reactive.filter;

import com.navercorp.pinpoint.bootstrap.microservice.ClassLoadUtils;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutDownContext;
import com.navercorp.pinpoint.bootstrap.plugin.micro.service.MicroServiceUtil;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.plugin.reactive.MicroServiceFilterOrder;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URI;

import org.reactivestreams.Publisher;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.http.server.reactive.ServerHttpResponseDecorator;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Gateway graceful shutdown filter
 */
public class MicroServiceGraceFulShutDownFilter implements GlobalFilter, Ordered {
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    @Override
    public int getOrder() {
        return MicroServiceFilterOrder.getGracefulShutDownOrder();
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {

        if(exchange == null){
            return chain.filter(null);
        }
        ServerHttpResponse response = exchange.getResponse();
        ServerHttpRequest request = exchange.getRequest();
        if(response == null || response.getHeaders() == null){
            return chain.filter(exchange);
        }

        // WebSocket exchanges, detected here by the Upgrade header and below by a ws or wss
        // scheme, bypass the decorator.
        String upgrade = exchange.getRequest().getHeaders().getUpgrade();
        if ("WebSocket".equalsIgnoreCase(upgrade)) {
            return chain.filter(exchange);
        }
        if(request == null || request.getURI() == null){
            return chain.filter(exchange);
        }
        String scheme = request.getURI().getScheme();
        if ("ws".equalsIgnoreCase(scheme) || "wss".equalsIgnoreCase(scheme)) {
            return chain.filter(exchange);
        }

        // 修饰响应体以支持回调
        ServerHttpResponse originalResponse = exchange.getResponse();
        // The decorator captures response and request from the enclosing call, so its header
        // checks read the original response at the moment the body is written.
        ServerHttpResponseDecorator decoratedResponse = new ServerHttpResponseDecorator(originalResponse) {
            @Override
            public Mono<Void> writeWith(Publisher<? extends DataBuffer> body) {
                // Only Flux bodies are inspected; a Mono or other publisher is written straight
                // through.
                if (!(body instanceof Flux)) {
                    return super.writeWith(body);
                }
                try {
                    // A missing or empty endpoint header means no shutdown signal for this
                    // response.
                    if(response.getHeaders().get("micro.service.shutdown.endpoint") == null || response.getHeaders().get("micro.service.shutdown.endpoint").size() <= 0){
                        return super.writeWith(body);
                    }
                    String endpoint = response.getHeaders().get("micro.service.shutdown.endpoint").get(0);
                    if (endpoint != null && endpoint.length() > 0) {
                        // ip:port shutdown trigger
                        if(ShutDownContext.shutDownServerMap.size() <= 1000) {
                            ShutDownContext.shutDownServerMap.put(endpoint, System.currentTimeMillis());
                            LOGGER.warn("Gateway Shutdown add endpoint" + endpoint + " to shutdown map success.");
                        }
                        URI uri = request.getURI();
                        // Without an authority the endpoint stays recorded, but no server list is
                        // refreshed.
                        if(uri == null || uri.getAuthority() == null){
                            return super.writeWith(body);
                        }
                        String host = uri.getHost();
                        // The host is tried first as the key; the service name header is used only
                        // when the host lookup finds nothing.
                        WeakReference springCloudLoadBalancerRefer = MicroServiceUtil.springCloudLoadBalancerReferMap.get(host);
                        // domain shutdown trigger
                        if (springCloudLoadBalancerRefer == null && response.getHeaders().get("micro.service.shutdown.service.name") != null) {
                            String serviceName = response.getHeaders().get("micro.service.shutdown.service.name").get(0);
                            springCloudLoadBalancerRefer = MicroServiceUtil.springCloudLoadBalancerReferMap.get(serviceName);
                        }
                        if (springCloudLoadBalancerRefer != null) {
                            // The no-argument method is looked up by name through the thread
                            // context class loader, then invoked on the referenced load balancer.
                            Method method = ClassLoadUtils.getMethod(Thread.currentThread().getContextClassLoader(),"com.netflix.loadbalancer.DynamicServerListLoadBalancer", "updateListOfServers", new Class[0]);
                            method.setAccessible(true);
                            ClassLoadUtils.invokeMethod(method, springCloudLoadBalancerRefer.get(), new Object[0]);
                            LOGGER.warn("Gateway Shutdown refresh serverList success.");
                        }
                    }

                } catch (Throwable throwable) {
                    // Any failure while handling the signal is logged, and the body is still
                    // written.
                    LOGGER.error("RestTemplate Shutdown error: " + throwable.getMessage(), throwable);
                }
                return super.writeWith(body);
            }
        };

        // Later filters and the final write see the decorated response through a mutated exchange.
        return chain.filter(exchange.mutate().response(decoratedResponse).build());
    }


}
