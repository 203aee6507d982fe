package com.drarenor.athena.config;

import java.time.Duration;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestTemplateConfig {

    /**
     * The one injected where a RestTemplate is asked for without a name.
     */
    @Bean
    @Primary
    public RestTemplate httpRestTemplate(RestTemplateBuilder builder) {
        return builder.build();
    }

    /**
     * Calls the code names as https ones (ActionServiceImpl, AsyncDatasetService): the JDK's default
     * TLS trust applies.
     */
    @Bean
    public RestTemplate httpsRestTemplate(RestTemplateBuilder builder) {
        return builder.build();
    }

    /**
     * Calls to the model service (AssistantRhApiHelper), which may take as long as the 240 s its
     * requests ask for.
     */
    @Bean
    public RestTemplate gptHttpRestTemplate(RestTemplateBuilder builder) {
        return builder.readTimeout(Duration.ofSeconds(240)).build();
    }

    /**
     * Forwards requests for CustomizationURLInterceptor; an error status is answered, not thrown,
     * so the interceptor passes it on.
     */
    @Bean
    public RestTemplate forwardRestTemplate(RestTemplateBuilder builder) {
        return builder.errorHandler(new DefaultResponseErrorHandler() {
            @Override
            public boolean hasError(ClientHttpResponse response) {
                return false;
            }
        }).build();
    }
}
