package com.drarenor.athena.http.iam.dto;

import lombok.Data;

/**
 * The tenant an IAM token belongs to.
 */
@Data
public class IamTenantInfo {
    private Long id;
    private String tenantId;
    /** The sid of the token's user. */
    private Long sid;
    private String tenantSid;
    private String tenantName;
}
