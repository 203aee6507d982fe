package com.drarenor.athena.utils.applicationCopy;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The collections whose codes an application copy maps (ApplicationCopyLocal), by the name used in
 * the mapping and in the $(type.code) placeholders of installed data.
 */
@Getter
@AllArgsConstructor
public enum AppCopyMappingTypeEnum {
    TASK("task"),
    PROJECT("project"),
    ACTIVITY("activity"),
    ACTION_METADATA("actionMetadata"),
    MONITOR_RULE("monitorRule"),
    AD_TEMPLATE("adTemplate");

    private final String value;

    /**
     * The mapping name when type is one, else null.
     */
    public static String getValue(String type) {
        for (AppCopyMappingTypeEnum mappingType : values()) {
            if (mappingType.value.equals(type)) {
                return mappingType.value;
            }
        }
        return null;
    }
}
