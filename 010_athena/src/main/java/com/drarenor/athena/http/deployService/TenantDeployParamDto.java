package com.drarenor.athena.http.deployService;

import lombok.Data;

/**
 * Carried as JSON between athena and the deploy service: which deployment (deployId, version) of which data
 * (dataId, fieldId) to revoke for a tenant, with the caller's token.
 */
@Data
public class TenantDeployParamDto {
    private String token;
    private String tenantId;
    private String dataId;
    private String fieldId;
    private String deployId;
    private String version;
}
