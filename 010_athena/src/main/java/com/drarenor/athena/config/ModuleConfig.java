/*
 * Binds the module.* settings into one Module per outside service, each holding a domain and an
 * app token. The app_env_extend entries reuse the same shape for other environments.
 */
package com.drarenor.athena.config;

import java.util.List;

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
    /**
     * A whole Module stays null when its module.<name> block is absent, so callers must handle
     * null rather than an empty Module.
     */
    private Module emc;
    private Module iam;
    private Module dataCenter;
    private Module deploy;
    private Module deploy_service;
    private Module test_deploy_service;
    private Module apimgmt;
    private Module gmc;
    private Module sd;
    private Module abi;
    private Module cac;
    private Module devOm;
    private Module kafka_middle;
    private Module mdc;
    private Module tbb;
    private Module testScconsole;
    private Module testSd;
    private Module testesp;
    private Module uibot;
    private Module dmp;
    private Module dcdp;
    private Module testWorkflow;
    private Module taskEngine;
    /** The same services in the other environments an application is also set up in. */
    private List<ModuleConfig> app_env_extend;

    /**
     * Inside a bound Module, a key that is missing leaves its field null.
     */
    @Data
    public static class Module {
        private String domain;
        private String appToken;
    }
}
