package com.drarenor.athena.domain.project;

import lombok.Data;

@Data
public class VersionInfo {
    private String effective;
    private String version;
    private String versionRemark;
}
