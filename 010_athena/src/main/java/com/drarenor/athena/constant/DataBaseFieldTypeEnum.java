package com.drarenor.athena.constant;

/**
 * Database column types and the default grid column width for each.
 */
public enum DataBaseFieldTypeEnum {
    VARCHAR("200"), CHAR("120"), TEXT("300"),
    INT("100"), TINYINT("80"), SMALLINT("100"), BIGINT("120"), DECIMAL("120"), NUMERIC("120"), DOUBLE("120"), FLOAT("120"),
    BINARY("100"), VARBINARY("100"), BOOLEAN("80"),
    DATE("120"), TIME("100"), DATETIME("160"), TIMESTAMP("160");

    private final String width;

    DataBaseFieldTypeEnum(String width) {
        this.width = width;
    }

    /**
     * The width for a column type, 200 for a type not listed.
     */
    public static String getWidth(String fieldType) {
        for (DataBaseFieldTypeEnum type : values()) {
            if (type.name().equals(fieldType)) {
                return type.width;
            }
        }
        return VARCHAR.width;
    }
}
