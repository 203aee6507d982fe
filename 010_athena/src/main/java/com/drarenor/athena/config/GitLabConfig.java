package com.drarenor.athena.config;

import lombok.Data;

@Data
public class GitLabConfig {
    private String defaultBranch;
    private String projectBasePath;
    private String workDir;
}
