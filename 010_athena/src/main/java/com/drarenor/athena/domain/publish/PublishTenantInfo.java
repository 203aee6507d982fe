/*
 * Holds a tenant id to publish to.
 */
package com.drarenor.athena.domain.publish;

import lombok.Data;

@Data
public class PublishTenantInfo {
    private String tenantId;
}
