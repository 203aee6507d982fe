package com.drarenor.athena.mlops.common.config;

import com.drarenor.athena.mlops.common.EnvEnum;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Settings of the model platform: mlops.* in the settings. espEnv names the platform this service
 * runs on ("paas" uses the test environment), iam the IAM domain of each environment and
 * espQuery the domain that action queries are sent to.
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "mlops")
public class MlopsConfig {
    private String espEnv;
    private Map<EnvEnum, String> iam = new HashMap<>();
    private String espQuery;
}
