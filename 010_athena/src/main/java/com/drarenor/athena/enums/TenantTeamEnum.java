/*
 * Holds one tenant team constant, DEV_PARTNERS, whose string type code getType returns.
 */
package com.drarenor.athena.enums;

/**
 * Teams a tenant belongs to.
 */
public enum TenantTeamEnum {
    DEV_PARTNERS("2");

    private final String type;

    TenantTeamEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
