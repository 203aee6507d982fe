package com.drarenor.athena.domain.user;

import lombok.Data;

/**
 * Who first created a tenant (collection sys_tenantCreatorInfo).
 */
@Data
public class SysTenantCreatorInfo {
    private String tenantId;
    private String tenantCreatorEmail;
}
