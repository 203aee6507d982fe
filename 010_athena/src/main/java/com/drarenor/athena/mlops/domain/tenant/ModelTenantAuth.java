/*
 * One grant: tenant authTenantId may use application's models.
 */
package com.drarenor.athena.mlops.domain.tenant;

import lombok.Data;

@Data
public class ModelTenantAuth {
    private String application;
    private String authTenantId;
}
