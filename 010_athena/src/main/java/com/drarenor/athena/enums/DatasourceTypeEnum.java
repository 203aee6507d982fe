/*
 * Has one constant, ESP, whose platformType string is "ESP", the same as its name, so name() and
 * getPlatformType() give equal text.
 */
package com.drarenor.athena.enums;

/**
 * Platforms a data source comes from.
 */
public enum DatasourceTypeEnum {
    ESP("ESP");

    private final String platformType;

    DatasourceTypeEnum(String platformType) {
        this.platformType = platformType;
    }

    public String getPlatformType() {
        return platformType;
    }
}
