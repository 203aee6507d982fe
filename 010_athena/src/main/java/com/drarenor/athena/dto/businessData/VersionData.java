/*
 * Pairs one version and its status with the business data of that version.
 */
package com.drarenor.athena.dto.businessData;

import lombok.Data;

@Data
public class VersionData {
    private String adpStatus;
    private String adpVersion;
    private BusinessDataDto businessDataDto;
}
