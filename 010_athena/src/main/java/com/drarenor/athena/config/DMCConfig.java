package com.drarenor.athena.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Where the document centre (DMC) is and how to sign in to it: dmc.* in the settings.
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "dmc")
public class DMCConfig {
    private String url;
    private String appToken;
    /** The bucket the platform's files are kept in (the preview links name "Athena"). */
    private String bucket = "Athena";
    /** Days an uploaded file with an expiry is kept. */
    private int expireDays = 30;
    /** The account the scheduled jobs sign in with. */
    private String tenantId;
    private String userId;
    private String password;
}
