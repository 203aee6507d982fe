package com.drarenor.athena.domain.workbench;

import lombok.Data;

/**
 * An application to take off a tenant's workbench.
 */
@Data
public class WorkbenchDeleteAppReqDto {
    private String application;
    private String tenantId;
}
