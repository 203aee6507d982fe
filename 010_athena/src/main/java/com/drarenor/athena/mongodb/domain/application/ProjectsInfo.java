/*
 * Plain Lombok data holder, not mapped to a collection, that splits project version info into
 * single-scenario and combination-scenario lists.
 */
package com.drarenor.athena.mongodb.domain.application;

import com.drarenor.athena.domain.project.ProjectVersionInfo;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Data;

@Data
public class ProjectsInfo {
    @Schema(description = "单一场景项目及生效版本")
    private List<ProjectVersionInfo> single;

    @Schema(description = "组合场景项目及生效版本")
    private List<ProjectVersionInfo> combination;

}
