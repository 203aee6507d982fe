package com.drarenor.athena.config;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Local caches of MySQL lookups used on every Mongo write.
 */
@Configuration
public class CaffeineCacheConfig {

    @Bean
    public Cache<Object, Object> appBranchCaffeineCache() {
        return Caffeine.newBuilder().maximumSize(10_000).expireAfterWrite(10, TimeUnit.MINUTES).build();
    }

    @Bean
    public Cache<Object, Object> collectionPKCaffeineCache() {
        return Caffeine.newBuilder().maximumSize(10_000).expireAfterWrite(10, TimeUnit.MINUTES).build();
    }

    /**
     * Users by name (ArchiveServiceImpl drops a user's entry when it changes the user's branch).
     */
    @Bean
    public Cache<Object, Object> userCaffeineCache() {
        return Caffeine.newBuilder().maximumSize(10_000).expireAfterWrite(10, TimeUnit.MINUTES).build();
    }
}
