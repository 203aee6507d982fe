package com.drarenor.athena.domain.pagedesign;

import lombok.Data;

/**
 * A tenant something is published to.
 */
@Data
public class TenantInfo {
    private String tenantId;
    private Long tenantSid;
    private String serviceId;
}
