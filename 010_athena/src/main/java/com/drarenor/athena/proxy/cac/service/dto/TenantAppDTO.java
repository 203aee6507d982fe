package com.drarenor.athena.proxy.cac.service.dto;

import lombok.Data;

/**
 * An application the tenant is authorized for in the CAC, with the end of the authorization.
 */
@Data
public class TenantAppDTO {
    private String code;
    private String name;
    private Integer appType;
    private String expiredTime;
}
