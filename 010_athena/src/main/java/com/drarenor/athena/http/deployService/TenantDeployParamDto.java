package com.drarenor.athena.http.deployService;

/**
 * Carried as JSON between athena and the deploy service; athena reads none of its fields.
 */
public class TenantDeployParamDto {
}
