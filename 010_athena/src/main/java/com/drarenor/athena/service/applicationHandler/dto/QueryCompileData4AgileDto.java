/*
 * Carries a list of applications and one environment service id.
 */
package com.drarenor.athena.service.applicationHandler.dto;

import java.util.List;

import lombok.Data;

@Data
public class QueryCompileData4AgileDto {
    private List<String> applicationList;
    private String envServiceId;
}
