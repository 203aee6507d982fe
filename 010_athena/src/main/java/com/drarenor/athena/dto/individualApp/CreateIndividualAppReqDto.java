package com.drarenor.athena.dto.individualApp;

import com.drarenor.athena.domain.pagedesign.TenantInfo;
import com.drarenor.athena.dto.action.MultiLanguageDTO;

import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Request to create an individual case application of a tenant from a standard application
 * (taken from the given branch), with the reports and data entries to carry over and, when
 * individualAll, the projects.
 */
@Data
public class CreateIndividualAppReqDto {
    private String standardAppCode;
    private TenantInfo belongTenantInfo;
    private String description;
    private Map<String, MultiLanguageDTO> lang;
    private Boolean individualAll;
    private String branch;
    private List<AppJobInfo> reports;
    private List<AppJobInfo> dataEntries;
    private List<Map<String, String>> singleProjects;
    private String combinationAdpVersion;
}
