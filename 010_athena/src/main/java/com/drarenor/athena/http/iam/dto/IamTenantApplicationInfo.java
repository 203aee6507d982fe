/*
 * When a tenant's application becomes effective and when it expires, as text.
 */
package com.drarenor.athena.http.iam.dto;

import lombok.Data;

@Data
public class IamTenantApplicationInfo {
    private String effectiveTime;
    private String expiredTime;
}
