package com.drarenor.athena.dto.individualApp;

import com.drarenor.athena.domain.project.ProjectInfo;

import java.util.List;

import lombok.Data;

/**
 * The single projects and the combined project versions of a standard application.
 */
@Data
public class StandardProjectsInfoDto {
    private List<ProjectInfo> single;
    private List<CombinationProjectInfoDto> combination;
}
