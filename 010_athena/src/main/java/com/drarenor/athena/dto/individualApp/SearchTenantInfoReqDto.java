/*
 * Tenant search input: a code and a service id.
 */
package com.drarenor.athena.dto.individualApp;

import lombok.Data;

@Data
public class SearchTenantInfoReqDto {
    private String code;
    private String serviceId;
}
