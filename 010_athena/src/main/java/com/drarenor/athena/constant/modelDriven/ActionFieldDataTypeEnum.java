/*
 * Lists the data types an action field can have, each with the lower-case code returned by
 * getCode. The same eleven codes key the column mapping in ApiMappingMysqlTypeEnum.
 */
package com.drarenor.athena.constant.modelDriven;

/**
 * Data types of action (API) fields.
 */
public enum ActionFieldDataTypeEnum {
    STRING("string"),
    NUMBER("number"),
    NUMERIC("numeric"),
    BOOLEAN("boolean"),
    DATE("date"),
    DATETIME("datetime"),
    TIME("time"),
    OBJECT("object"),
    JSON("json"),
    FILE("file"),
    MULTIPLE("multiple");

    private final String code;

    ActionFieldDataTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
