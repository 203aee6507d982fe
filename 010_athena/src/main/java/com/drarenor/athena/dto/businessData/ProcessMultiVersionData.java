/*
 * Groups the per-version data of one process under its process id.
 */
package com.drarenor.athena.dto.businessData;

import java.util.List;

import lombok.Data;

@Data
public class ProcessMultiVersionData {
    private String processId;
    private List<VersionData> processVersionDataList;
}
