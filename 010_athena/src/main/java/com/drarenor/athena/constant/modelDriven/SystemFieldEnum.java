package com.drarenor.athena.constant.modelDriven;

import java.util.Arrays;

/**
 * Fields the platform keeps on every model row.
 */
public enum SystemFieldEnum {
    create_by, create_date, modified_by, modified_date, version, deleted, tenantsid, manage_status;

    public static boolean isContains(String fieldId) {
        return Arrays.stream(values()).anyMatch(f -> f.name().equals(fieldId));
    }
}
