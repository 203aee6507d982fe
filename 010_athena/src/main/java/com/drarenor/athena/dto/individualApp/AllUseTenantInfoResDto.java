/*
 * One tenant using an application, given by its id and name.
 */
package com.drarenor.athena.dto.individualApp;

import lombok.Data;

@Data
public class AllUseTenantInfoResDto {
    private String tenantId;
    private String tenantName;
}
