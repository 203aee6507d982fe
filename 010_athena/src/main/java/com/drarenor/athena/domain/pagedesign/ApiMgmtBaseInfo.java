/*
 * Lombok data holder naming one API by name, version and tenant.
 */
package com.drarenor.athena.domain.pagedesign;

import lombok.Data;

@Data
public class ApiMgmtBaseInfo {
    private String apiName;
    private String version;
    private String tenantId;
}
