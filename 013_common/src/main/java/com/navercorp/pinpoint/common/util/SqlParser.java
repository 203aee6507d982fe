package com.navercorp.pinpoint.common.util;

public interface SqlParser {

    NormalizedSql normalizedSql(String sql);
}
