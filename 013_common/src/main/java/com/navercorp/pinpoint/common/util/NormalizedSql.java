package com.navercorp.pinpoint.common.util;

/**
 * A SQL text with its literal values replaced by '?'.
 */
public class NormalizedSql {

    private final String normalizedSql;
    public NormalizedSql(String normalizedSql) {
        this.normalizedSql = normalizedSql;
    }

    public String getNormalizedSql() {
        return normalizedSql;
    }
}
