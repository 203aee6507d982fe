package com.drarenor.athena.domain.pagedesign;

import com.drarenor.athena.http.iam.dto.TenantInfoDto;

import lombok.Data;

/**
 * A tenant something is published to.
 */
@Data
public class TenantInfo {
    private String tenantId;
    private Long tenantSid;
    private String serviceId;
    private String tenantName;
    /**
     * Set for a customer tenant (a tenant of the case owner's customers, not of the case owner).
     */
    private Boolean customerTenant;

    public static TenantInfo create(TenantInfoDto tenantInfoDto) {
        TenantInfo tenantInfo = new TenantInfo();
        tenantInfo.setTenantId(tenantInfoDto.getTenantId());
        tenantInfo.setTenantSid(tenantInfoDto.getTenantSid());
        tenantInfo.setTenantName(tenantInfoDto.getTenantName());
        return tenantInfo;
    }

    public boolean judgeCustomerTenant() {
        return Boolean.TRUE.equals(customerTenant);
    }
}
