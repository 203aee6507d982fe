/*
 * Result holding the codes returned by a tenant check.
 */
package com.drarenor.athena.dto.individualApp;

import java.util.List;

import lombok.Data;

@Data
public class ValidTenantOnlyResDto {
    private List<String> codes;
}
