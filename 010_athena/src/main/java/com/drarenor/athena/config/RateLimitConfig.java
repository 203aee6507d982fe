package com.drarenor.athena.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Request rate limits: tbb is the least number of seconds between two report replacements of one product.
 */
@Data
@Component
@ConfigurationProperties(prefix = "rate-limit")
public class RateLimitConfig {
    private Long tbb = 60L;
}
