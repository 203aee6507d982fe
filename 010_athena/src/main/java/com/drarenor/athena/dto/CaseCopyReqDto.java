package com.drarenor.athena.dto;

import lombok.Data;

/**
 * A request to copy a case (project, task, data entry, detect, report or template) under new codes for the given
 * tenants (tenantIds separated by ";").
 */
@Data
public class CaseCopyReqDto {
    private String objectId;
    private String tenantIds;
    private String projectCode;
    private String newProjectCode;
    private String newProjectName;
    private String taskCode;
    private String newTaskCode;
    private String newTaskName;
    private String dataEntryCode;
    private String newDataEntryCode;
    private String newDataEntryName;
    private String detectCode;
    private String newDetectCode;
    private String newDetectName;
    private String reportCode;
    private String newReportCode;
    private String newReportName;
}
