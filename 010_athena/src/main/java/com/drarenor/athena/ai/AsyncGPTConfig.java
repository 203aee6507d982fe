package com.drarenor.athena.ai;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The two AsyncGPT runners: asyncGPTWebClient for chats with the user, asyncGPTHttp for the stages of a file
 * generation.
 */
@Configuration
public class AsyncGPTConfig {

    @Bean
    public AsyncGPT asyncGPTWebClient(InvokeGPT invokeGPT) {
        return new AsyncGPT(invokeGPT);
    }

    @Bean
    public AsyncGPT asyncGPTHttp(InvokeGPT invokeGPT) {
        return new AsyncGPT(invokeGPT);
    }
}
