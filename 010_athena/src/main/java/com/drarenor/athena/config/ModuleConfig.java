package com.drarenor.athena.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Where the outside services are: module.<name>.domain in the settings.
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "module")
public class ModuleConfig {
    private Module emc;
    private Module iam;
    private Module dataCenter;
    private Module deploy;
    private Module deploy_service;
    private Module test_deploy_service;
    private Module apimgmt;

    @Data
    public static class Module {
        private String domain;
        private String appToken;
    }
}
