/*
 * Holds one project with its process data, task data and nested sub-project entries as a single
 * business data entry. Its equals and hashCode compare only the fields declared here, not those
 * inherited from BusinessDataDto.
 */
package com.drarenor.athena.dto.businessData;

import com.drarenor.athena.mongodb.domain.task.Project;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class ProjectBusinessDataDto extends BusinessDataDto {
    private Project project;
    private ProcessDataBusinessDataDto processDataBusinessDataDto;
    /**
     * Entries of this same type, so a project can carry sub-projects to any depth.
     */
    private List<ProjectBusinessDataDto> subProjects;
    private TaskBusinessDataDto taskBusinessDataDto;
}
