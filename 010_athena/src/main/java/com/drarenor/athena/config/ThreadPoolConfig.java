package com.drarenor.athena.config;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The named pools the services inject: new branches are made in the background
 * (MultiBranchServiceImpl), individual-app business tasks on businessTaskProcessPool, corpus
 * counts and model training on asaModelExecutor, the @Async("asyncExecutor") methods on asyncExecutor.
 */
@Configuration
public class ThreadPoolConfig {

    @Bean
    public ThreadPoolExecutor createNewBranchPool() {
        return new ThreadPoolExecutor(2, 4, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(100));
    }

    @Bean
    public ThreadPoolTaskExecutor asaModelExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(4);
        executor.setMaxPoolSize(8);
        executor.setThreadNamePrefix("asaModel-");
        return executor;
    }

    @Bean
    public ThreadPoolExecutor businessTaskProcessPool() {
        return new ThreadPoolExecutor(2, 4, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(100));
    }

    @Bean
    public ThreadPoolTaskExecutor asyncExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(4);
        executor.setMaxPoolSize(8);
        executor.setThreadNamePrefix("async-");
        return executor;
    }
}
