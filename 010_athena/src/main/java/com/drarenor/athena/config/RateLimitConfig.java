package com.drarenor.athena.config;

import lombok.Data;

@Data
public class RateLimitConfig {
    private String tbb;
}
