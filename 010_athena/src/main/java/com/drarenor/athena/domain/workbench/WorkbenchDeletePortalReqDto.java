package com.drarenor.athena.domain.workbench;

import lombok.Data;

/**
 * A portal of an application to take off a tenant's workbench.
 */
@Data
public class WorkbenchDeletePortalReqDto {
    private String application;
    private String tenantId;
    private Long portalId;
}
