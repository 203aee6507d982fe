/*
 * Stand-in of the agent runtime that hosts the plug-ins (stubs/agent): a SQL text as parsed for recording: the text with its
 * literals replaced by '?'.
 */
package com.navercorp.pinpoint.bootstrap.context;

import com.navercorp.pinpoint.common.util.DefaultSqlParser;

public class ParsingResult {

    private final String sql;

    public ParsingResult(String originalSql) {
        this.sql = new DefaultSqlParser().normalizedSql(originalSql).getNormalizedSql();
    }

    /** the SQL with '?' for each literal */
    public String getSql() {
        return sql;
    }
}
