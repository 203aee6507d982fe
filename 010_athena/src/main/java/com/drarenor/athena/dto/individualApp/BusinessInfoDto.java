package com.drarenor.athena.dto.individualApp;

import com.drarenor.athena.domain.project.ProjectInfo;

import java.util.List;

import lombok.Data;

/**
 * A business object of an application with its projects.
 */
@Data
public class BusinessInfoDto {
    private String businessCode;
    private String businessName;
    private List<ProjectInfo> projects;
}
