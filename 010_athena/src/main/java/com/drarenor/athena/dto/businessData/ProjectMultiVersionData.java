/*
 * Groups the per-version data of one project under its project code.
 */
package com.drarenor.athena.dto.businessData;

import java.util.List;

import lombok.Data;

@Data
public class ProjectMultiVersionData {
    private String projectCode;
    private List<VersionData> projectVersionDataList;
}
