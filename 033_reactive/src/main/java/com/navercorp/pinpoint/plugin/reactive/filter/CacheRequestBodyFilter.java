/*
 * Buffers an incoming gateway request body once, when body-based canary rules exist, so later
 * filters can read it as text while the downstream chain still receives the bytes. The body is
 * joined into one buffer, copied into an array and released. It is then decoded with the request's
 * charset or UTF-8 and stored on the exchange. Finally, the request is replaced by a decorator
 * that serves the copy.
 */
package com.navercorp.pinpoint.plugin.reactive.filter;

import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryUtil;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpRequestDecorator;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Gateway filter, first of all, that reads the request body once while gray rules look into bodies: the text goes to
 * the exchange attribute "mse_request_body" and the request passed on replays the same bytes.
 */
public class CacheRequestBodyFilter implements GlobalFilter, Ordered {

    private static final String REQUEST_BODY_ATTR = "mse_request_body";

    @Override
    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        // The body is consumed only when some rule reads bodies and it is not already cached, so a
        // second pass on the same exchange just continues the chain.
        if (exchange.getAttributes().containsKey(REQUEST_BODY_ATTR) || !CanaryUtil.checkBodyRules()) {
            return chain.filter(exchange);
        }
        final ServerHttpRequest request = exchange.getRequest();
        MediaType contentType = request.getHeaders().getContentType();
        final Charset charset = contentType != null && contentType.getCharset() != null ? contentType.getCharset() : StandardCharsets.UTF_8;
        return DataBufferUtils.join(request.getBody())
                .map(buffer -> {
                    byte[] bytes = new byte[buffer.readableByteCount()];
                    buffer.read(bytes);
                    // The joined buffer is released right after copying; the byte array outlives
                    // it and is what gets replayed.
                    DataBufferUtils.release(buffer);
                    return bytes;
                })
                .defaultIfEmpty(new byte[0])
                .flatMap(bytes -> {
                    exchange.getAttributes().put(REQUEST_BODY_ATTR, new String(bytes, charset));
                    ServerHttpRequest cached = new ServerHttpRequestDecorator(request) {
                        @Override
                        public Flux<DataBuffer> getBody() {
                            // Flux.defer wraps a fresh DataBuffer for each subscription, so the
                            // body can be read more than once; an empty body replays as an empty
                            // Flux.
                            return bytes.length == 0 ? Flux.empty()
                                    : Flux.defer(() -> Flux.just(exchange.getResponse().bufferFactory().wrap(bytes)));
                        }
                    };
                    return chain.filter(exchange.mutate().request(cached).build());
                });
    }
}
