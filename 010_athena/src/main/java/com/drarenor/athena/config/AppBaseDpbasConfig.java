package com.drarenor.athena.config;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Settings (app-base.dpbas.*) of the backend an application's downloaded base source is built for; the
 * service-code controller holds it, no setting is read yet.
 */
@Configuration
@ConfigurationProperties(prefix = "app-base.dpbas")
public class AppBaseDpbasConfig {
}
