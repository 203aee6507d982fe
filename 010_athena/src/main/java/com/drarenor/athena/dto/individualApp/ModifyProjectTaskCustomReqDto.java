/*
 * Request to change an application's custom projects from a branch: single projects and a combined
 * version.
 */
package com.drarenor.athena.dto.individualApp;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ModifyProjectTaskCustomReqDto {
    private String branch;
    private String code;
    private String combinationAdpVersion;
    private List<Map<String,String>> singleProjects;
}
