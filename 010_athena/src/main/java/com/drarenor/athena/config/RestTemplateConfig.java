package com.drarenor.athena.config;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.RestTemplate;

@Configuration
public class RestTemplateConfig {

    @Bean
    public RestTemplate httpRestTemplate(RestTemplateBuilder builder) {
        return builder.build();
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
