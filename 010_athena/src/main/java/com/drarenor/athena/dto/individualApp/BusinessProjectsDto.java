/*
 * One business code with the project versions that belong to it.
 */
package com.drarenor.athena.dto.individualApp;

import com.drarenor.athena.domain.project.ProjectVersionInfo;

import java.util.List;

import lombok.Data;

@Data
public class BusinessProjectsDto {
    private String businessCode;
    private List<ProjectVersionInfo> projects;
}
