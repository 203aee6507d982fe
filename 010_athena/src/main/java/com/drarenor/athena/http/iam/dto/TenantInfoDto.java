package com.drarenor.athena.http.iam.dto;

import lombok.Data;

/**
 * A tenant as the deploy service returns it.
 */
@Data
public class TenantInfoDto {
    private String tenantId;
    private Long tenantSid;
    private String tenantName;
}
