/*
 * Lists the column types a model field can have. Each has its upper-case code plus the default
 * size and scale a new field of that type gets; a null size or scale means the type takes none.
 */
package com.drarenor.athena.constant.modelDriven;

/**
 * MySQL column types of model fields, with the default size and scale a new field gets.
 */
public enum MysqlDataTypeEnum {
    /**
     * CHAR defaults to 32 and VARCHAR to 255, so these two string types start at different
     * lengths.
     */
    VARCHAR("VARCHAR", 255, null), CHAR("CHAR", 32, null), BIT("BIT", 1, null), BOOLEAN("BOOLEAN", null, null),
    TINYINT("TINYINT", 4, null), SMALLINT("SMALLINT", 6, null), INT("INT", 11, null), BIGINT("BIGINT", 20, null),
    /**
     * DECIMAL and NUMERIC both default to 20 digits with 6 after the point.
     */
    DECIMAL("DECIMAL", 20, 6), FLOAT("FLOAT", null, null), DOUBLE("DOUBLE", null, null),
    DATE("DATE", null, null), TIME("TIME", null, null), DATETIME("DATETIME", null, null), TIMESTAMP("TIMESTAMP", null, null),
    JSON("JSON", null, null), FILE("FILE", null, null), MULTIPLE("MULTIPLE", null, null),
    BINARY("BINARY", 255, null), VARBINARY("VARBINARY", 255, null), NUMERIC("NUMERIC", 20, 6);

    private final String code;
    private final Integer size;
    private final Integer scale;

    MysqlDataTypeEnum(String code, Integer size, Integer scale) {
        this.code = code;
        this.size = size;
        this.scale = scale;
    }

    public String getCode() {
        return code;
    }

    public Integer getSize() {
        return size;
    }

    public Integer getScale() {
        return scale;
    }

    /**
     * Returns the constant whose code equals the string, ignoring case, so varchar gives VARCHAR.
     * An unknown or null code gives null, not a default, so callers must check the result.
     */
    public static MysqlDataTypeEnum getEnum(String code) {
        for (MysqlDataTypeEnum type : values()) {
            if (type.code.equalsIgnoreCase(code)) {
                return type;
            }
        }
        return null;
    }
}
