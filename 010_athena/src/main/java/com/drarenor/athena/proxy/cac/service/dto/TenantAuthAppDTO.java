/*
 * Wraps the list of TenantAppDTOs that CacService.queryTenantApp returns as authorizations.
 */
package com.drarenor.athena.proxy.cac.service.dto;

import java.util.List;

import lombok.Data;

@Data
public class TenantAuthAppDTO {
    private List<TenantAppDTO> authorizations;
}
