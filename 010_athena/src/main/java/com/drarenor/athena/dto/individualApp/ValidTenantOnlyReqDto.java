/*
 * Checks a tenant against a code and its source application code.
 */
package com.drarenor.athena.dto.individualApp;

import lombok.Data;

@Data
public class ValidTenantOnlyReqDto {
    private String code;
    private String sourceApplicationCode;
    private String tenantId;
}
