package com.drarenor.athena.base;

import java.util.Arrays;

/**
 * Where a rule belongs: type is stored on the rule, domain is the activity pattern it serves.
 */
public enum DomainTypeEnum {
    TASK("task", "TASK"),
    BASE_DATA("baseData", "DATA_ENTRY"),
    STATEMENT("statement", "STATEMENT"),
    EXCEL_FUNCTION("excelFunction", "EXCEL_FUNCTION");

    private final String type;
    private final String domain;

    DomainTypeEnum(String type, String domain) {
        this.type = type;
        this.domain = domain;
    }

    public String getType() {
        return type;
    }

    public String getDomain() {
        return domain;
    }

    public static String getTypeByDomain(String domain) {
        return Arrays.stream(values()).filter(t -> t.domain.equals(domain)).map(DomainTypeEnum::getType).findFirst().orElse(domain);
    }
}
