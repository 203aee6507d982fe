/*
 * One combined project version, holding its projects, version label and remark.
 */
package com.drarenor.athena.dto.individualApp;

import com.drarenor.athena.domain.project.ProjectBasicInfo;

import java.util.List;

import lombok.Data;

@Data
public class CombinationProjectInfoDto {
    private List<ProjectBasicInfo> projects;
    private String version;
    private String versionRemark;
}
