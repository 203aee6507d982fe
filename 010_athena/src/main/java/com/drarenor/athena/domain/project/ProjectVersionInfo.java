/*
 * Describes one version of a project, with its code, name and version remark.
 */
package com.drarenor.athena.domain.project;

import lombok.Data;

@Data
public class ProjectVersionInfo {
    private String projectCode;
    private String projectName;
    private String version;
    private String versionRemark;
}
