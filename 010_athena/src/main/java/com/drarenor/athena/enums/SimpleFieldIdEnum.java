package com.drarenor.athena.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * System fields the platform adds to a model's unique index beside the business key.
 */
public enum SimpleFieldIdEnum {
    TENANTSID("tenantsid");

    private final String fieldId;

    SimpleFieldIdEnum(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getFieldId() {
        return fieldId;
    }

    public static List<String> getSimpleFieldList() {
        return Arrays.stream(values()).map(SimpleFieldIdEnum::getFieldId).collect(Collectors.toList());
    }
}
