/*
 * Device types, each with a lowercase string value returned by getValue.
 */
package com.drarenor.athena.mongodb.domain.tag;

/**
 * Devices tagging data is for.
 */
public enum TaggingDataDeviceTypeEnum {
    PC("pc"),
    MOBILE("mobile");

    private final String value;

    TaggingDataDeviceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
