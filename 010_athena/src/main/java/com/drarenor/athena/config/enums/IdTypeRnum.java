/*
 * getType returns each constant's prefix; DATAID, the only constant, gives data.
 */
package com.drarenor.athena.config.enums;

/**
 * Prefixes of generated ids.
 */
public enum IdTypeRnum {
    DATAID("data");

    private final String type;

    IdTypeRnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
