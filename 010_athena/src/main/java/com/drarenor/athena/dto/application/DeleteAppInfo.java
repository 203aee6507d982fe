/*
 * Carries a tenant ID plus a list of application codes to exclude.
 */
package com.drarenor.athena.dto.application;

import java.util.List;

import lombok.Data;

@Data
public class DeleteAppInfo {
    private List<String> excludeAppCode;
    private String tenantId;
}
