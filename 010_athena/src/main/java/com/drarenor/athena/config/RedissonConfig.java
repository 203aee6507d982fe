/*
 * Builds one single-server Redisson client from the Redis host and port settings.
 */
package com.drarenor.athena.config;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The Redisson client (locks, delayed queues) on the same Redis as spring.data.redis.
 */
@Configuration
public class RedissonConfig {

    /**
     * The shutdown call on context close releases the client's connections and threads.
     */
    @Bean(destroyMethod = "shutdown")
    public RedissonClient redissonClient(@Value("${spring.data.redis.host:127.0.0.1}") String host,
                                         @Value("${spring.data.redis.port:6379}") int port) {
        Config config = new Config();
        config.useSingleServer().setAddress("redis://" + host + ":" + port);
        return Redisson.create(config);
    }
}
