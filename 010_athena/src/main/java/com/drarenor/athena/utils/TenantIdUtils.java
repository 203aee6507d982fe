package com.drarenor.athena.utils;

import com.drarenor.athena.base.BusinessException;

import org.apache.commons.lang3.StringUtils;

/**
 * Tenant ids of design objects: "SYSTEM" (or none) marks a standard object, any other id an
 * object of that tenant.
 */
public class TenantIdUtils {
    public static final String SYSTEM_TENANT_ID = "SYSTEM";

    public static String processDefaultTenantId(String tenantId) {
        return StringUtils.isBlank(tenantId) ? SYSTEM_TENANT_ID : tenantId;
    }

    public static boolean judgeTenantIdIsSystem(String tenantId) {
        return SYSTEM_TENANT_ID.equals(processDefaultTenantId(tenantId));
    }

    /**
     * In an individual case (customised application) an object keeps its tenant; in a standard
     * application the tenant may change (the callers then move the object). Case is ignored, and a
     * request without a tenant id changes nothing.
     */
    public static void validateIndividualCaseTenantIdModification(String oldTenantId, String newTenantId) {
        if (Boolean.TRUE.equals(CurThreadInfoUtils.getIndividualCase()) && StringUtils.isNotBlank(newTenantId)
                && !processDefaultTenantId(oldTenantId).equalsIgnoreCase(newTenantId)) {
            throw new BusinessException("租户id不允许修改");
        }
    }
}
