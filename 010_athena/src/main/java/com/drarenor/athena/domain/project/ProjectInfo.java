package com.drarenor.athena.domain.project;

import java.util.List;

import lombok.Data;

/**
 * A project with its published versions, oldest first.
 */
@Data
public class ProjectInfo {
    private String projectCode;
    private String projectName;
    private List<VersionInfo> versions;
}
