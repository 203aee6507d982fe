package com.navercorp.pinpoint.common.util;

/**
 * A SQL text with its literal values replaced by '?', and those values in order, joined by ','.
 */
public class NormalizedSql {

    private final String normalizedSql;
    private final String parseParameter;

    public NormalizedSql(String normalizedSql, String parseParameter) {
        this.normalizedSql = normalizedSql;
        this.parseParameter = parseParameter;
    }

    public String getNormalizedSql() {
        return normalizedSql;
    }

    public String getParseParameter() {
        return parseParameter;
    }
}
