package com.drarenor.athena.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * The design repositories (settings gitlab.*): default branch of a new application, base URL of
 * its repository and the local working folder of the checkouts.
 */
@Data
@Configuration
@ConfigurationProperties(prefix = "gitlab")
public class GitLabConfig {
    private String defaultBranch;
    private String projectBasePath;
    private String workDir;
}
