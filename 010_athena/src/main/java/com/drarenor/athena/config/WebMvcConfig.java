package com.drarenor.athena.config;

import com.drarenor.athena.security.custom.CustomizationURLInterceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Registers the forwarding interceptor (/devOmApi/, /iamApi/, customization.interceptors), after
 * the one that fills the thread's token, tenant and user.
 */
@Configuration
public class WebMvcConfig implements WebMvcConfigurer {

    @Autowired
    private CustomizationURLInterceptor customizationURLInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(customizationURLInterceptor).order(Ordered.LOWEST_PRECEDENCE);
    }
}
