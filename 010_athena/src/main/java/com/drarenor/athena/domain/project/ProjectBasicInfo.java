/*
 * Holds a project's code and name.
 */
package com.drarenor.athena.domain.project;

import lombok.Data;

@Data
public class ProjectBasicInfo {
    private String projectCode;
    private String projectName;
}
