/*
 * Translates an API field's data type code into the column type, size and scale a model field
 * gets. All three public lookups go through one private matcher, so they always agree on which
 * constant a code picks.
 */
package com.drarenor.athena.constant.modelDriven;

import java.util.Arrays;

/**
 * The column type, size and scale a model field gets for an API field's data type.
 */
public enum ApiMappingMysqlTypeEnum {
    STRING("string", "VARCHAR", "255", null),
    NUMBER("number", "INT", "11", null),
    /**
     * numeric maps to DECIMAL with 20 digits, 6 of them after the point. Types with no size or
     * scale return null from those lookups.
     */
    NUMERIC("numeric", "DECIMAL", "20", "6"),
    BOOLEAN("boolean", "BOOLEAN", null, null),
    DATE("date", "DATE", null, null),
    DATETIME("datetime", "DATETIME", null, null),
    TIME("time", "TIME", null, null),
    /**
     * object and json both map to a JSON column.
     */
    OBJECT("object", "JSON", null, null),
    JSON("json", "JSON", null, null),
    FILE("file", "FILE", null, null),
    MULTIPLE("multiple", "MULTIPLE", null, null);

    private final String code;
    private final String mapping;
    private final String size;
    private final String scale;

    ApiMappingMysqlTypeEnum(String code, String mapping, String size, String scale) {
        this.code = code;
        this.mapping = mapping;
        this.size = size;
        this.scale = scale;
    }

    /**
     * Matching ignores case. An unknown or null code falls back to STRING, so
     * getMappingByCode("abc") gives VARCHAR and getSizeByCode("abc") gives 255.
     */
    private static ApiMappingMysqlTypeEnum of(String code) {
        return Arrays.stream(values()).filter(t -> t.code.equalsIgnoreCase(code)).findFirst().orElse(STRING);
    }

    public static String getMappingByCode(String code) {
        return of(code).mapping;
    }

    public static String getSizeByCode(String code) {
        return of(code).size;
    }

    public static String getScaleByCode(String code) {
        return of(code).scale;
    }
}
